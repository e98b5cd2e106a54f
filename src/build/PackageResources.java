/*
 * Rebuilds a resource package so that each resource keeps the numeric id that R.java lists for it.
 * main clears and refills a res directory beside the output and adds a public.xml built by
 * publicXml. It then runs aapt and hands the result to rewrite, which reloads the archive and
 * passes resources.arsc through swapTypes before writing it back. publicXml and swapTypes share
 * one rule: an R.java type id of 01 is declared to aapt as 02, and swapTypes later trades ids 1
 * and 2 so the table matches R.java again.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Packages the resources with aapt under the ids that R.java gives them.
 *
 * <p>Arguments: R.java, res directory, AndroidManifest.xml, framework-res.apk, output .ap_.
 * The res directory is copied beside the output with a values/public.xml derived from R.java.
 * aapt keeps type 1 for attr, so the type that R.java has at 1 is declared at 2 and the two are
 * swapped in resources.arsc afterwards.
 */
public class PackageResources {
  /**
   * Finds the name of the current R inner class, and the field lines after it are declared under
   * that type.
   */
  private static final Pattern TYPE = Pattern.compile("class (\\w+) \\{");
  /**
   * Captures the field name, the two-digit type id and the four-digit entry id of a 0x7f id; array
   * fields and other forms don't match and are skipped.
   */
  private static final Pattern FIELD = Pattern.compile("int (\\w+) = 0x7f(\\p{XDigit}{2})(\\p{XDigit}{4});");

  public static void main(String[] args) throws Exception {
    Path out = Path.of(args[4]);
    Path res = out.resolveSibling("res");
    if (Files.exists(res)) {
      try (Stream<Path> old = Files.walk(res)) {
        // Reverse order deletes each file before its directory, since File.delete fails on a
        // directory that still has entries.
        old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
    Files.createDirectories(out.toAbsolutePath().getParent());
    Path source = Path.of(args[1]);
    try (Stream<Path> files = Files.walk(source)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        // The walk yields the source root first, which relativizes to an empty path and so creates
        // res itself, and it yields each directory before its contents, so every copy finds its
        // parent already made.
        Files.copy(p, res.resolve(source.relativize(p).toString()));
      }
    }
    // The values directory must exist in the copied tree; writeString replaces any public.xml that
    // came from the source.
    Files.writeString(res.resolve("values/public.xml"), publicXml(Files.readAllLines(Path.of(args[0]))));
    Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", args[2], "-S", res.toString(),
        "-I", args[3], "-F", out.toString()).inheritIO().start();
    // On a non-zero exit the output is left as aapt wrote it and is not rewritten.
    if (aapt.waitFor() != 0) {
      throw new IllegalStateException("aapt failed");
    }
    rewrite(out);
  }

  static String publicXml(Iterable<String> rJava) {
    StringBuilder xml = new StringBuilder("<resources>\n");
    String type = null;
    for (String line : rJava) {
      Matcher t = TYPE.matcher(line);
      Matcher f = FIELD.matcher(line);
      if (t.find()) {
        type = t.group(1);
      } else if (f.find()) {
        // Example: int icon = 0x7f010003; under class drawable is declared with id 0x7f020003,
        // which leaves type 1 free for aapt's attr.
        String typeId = f.group(2).equals("01") ? "02" : f.group(2);
        xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x7f%s%s\" />%n",
            type, f.group(1), typeId, f.group(3)));
      }
    }
    return xml.append("</resources>\n").toString();
  }

  /** Writes the .ap_ again with types 1 and 2 swapped in its resources.arsc, each entry stored as aapt stored it. */
  static void rewrite(Path apk) throws IOException {
    // A LinkedHashMap keeps the entries in their original order, and the whole archive is held in
    // memory because the same file is overwritten afterwards.
    Map<ZipEntry, byte[]> entries = new LinkedHashMap<>();
    try (ZipFile zip = new ZipFile(apk.toFile())) {
      for (ZipEntry e : Collections.list(zip.entries())) {
        try (InputStream in = zip.getInputStream(e)) {
          byte[] data = in.readAllBytes();
          entries.put(e, e.getName().equals("resources.arsc") ? swapTypes(data) : data);
        }
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (Map.Entry<ZipEntry, byte[]> e : entries.entrySet()) {
        ZipEntry entry = new ZipEntry(e.getKey().getName());
        entry.setMethod(e.getKey().getMethod());
        // ZipOutputStream needs the size and CRC of a stored entry before putNextEntry, while it
        // computes them itself for deflated entries.
        if (entry.getMethod() == ZipEntry.STORED) {
          CRC32 crc = new CRC32();
          crc.update(e.getValue());
          entry.setSize(e.getValue().length);
          entry.setCrc(crc.getValue());
        }
        zip.putNextEntry(entry);
        zip.write(e.getValue());
      }
    }
    Files.write(apk, bytes.toByteArray());
  }

  /** Swaps type ids 1 and 2 in the first package of a resource table, and their names. */
  static byte[] swapTypes(byte[] arsc) {
    ByteBuffer b = ByteBuffer.wrap(arsc).order(ByteOrder.LITTLE_ENDIAN);
    int pool = b.getShort(2);
    // The offsets follow the resource table layout: the table header size leads to the global
    // string pool, and that pool's chunk size leads to the first package.
    int pkg = pool + b.getInt(pool + 4);
    // The package header holds its type string pool offset at byte 268; adding that pool's header
    // size reaches its string offset array, whose first two entries name types 1 and 2.
    int typeStrings = pkg + b.getInt(pkg + 268);
    int offsets = typeStrings + b.getShort(typeStrings + 2);
    int first = b.getInt(offsets);
    b.putInt(offsets, b.getInt(offsets + 4));
    b.putInt(offsets + 4, first);
    int end = pkg + b.getInt(pkg + 4);
    // Walks the chunks inside the package, starting after its header and stepping by each chunk's
    // size.
    for (int chunk = pkg + b.getShort(pkg + 2); chunk < end; chunk += b.getInt(chunk + 4)) {
      int kind = b.getShort(chunk);
      // 0x0201 and 0x0202 are type and type spec chunks, whose id byte sits at offset 8; XOR with
      // 3 maps 1 to 2 and 2 to 1.
      if ((kind == 0x0201 || kind == 0x0202) && (arsc[chunk + 8] == 1 || arsc[chunk + 8] == 2)) {
        arsc[chunk + 8] ^= 3;
      }
    }
    return arsc;
  }
}
