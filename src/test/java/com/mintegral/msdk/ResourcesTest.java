/*
 * Robolectric tests that load every resource declared in R from the packaged resources, by kind.
 * ids reflects the public int fields of one R inner class into a list, and each test then resolves
 * those ids through the application's Resources.
 */
package com.mintegral.msdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.animation.AnimationUtils;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final Resources resources = context.getResources();

  /**
   * The asserted non-empty list keeps a test from passing with nothing checked when a type has no
   * fields.
   */
  private static List<Integer> ids(Class<?> type) throws IllegalAccessException {
    List<Integer> ids = new ArrayList<>();
    for (Field field : type.getFields()) {
      ids.add(field.getInt(null));
    }
    assertFalse(ids.isEmpty());
    return ids;
  }

  @Test
  public void everyIdNamesItsOwnResource() throws IllegalAccessException {
    for (Class<?> type : R.class.getClasses()) {
      for (Field field : type.getFields()) {
        int id = field.getInt(null);
        // Both the type name and the entry name must match the field, so an id that resolves to a
        // resource of another type or another name fails here.
        assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
        assertEquals(field.getName(), resources.getResourceEntryName(id));
      }
    }
  }

  @Test
  public void everyLayoutInflates() throws IllegalAccessException {
    for (int id : ids(R.layout.class)) {
      assertNotNull(LayoutInflater.from(context).inflate(id, null));
    }
  }

  @Test
  public void everyStringReadsAsText() throws IllegalAccessException {
    for (int id : ids(R.string.class)) {
      assertFalse(context.getString(id).isEmpty());
    }
  }

  @Test
  public void everyColorAndDimensionReads() throws IllegalAccessException {
    for (int id : ids(R.color.class)) {
      // There is no assertion here; the test fails only if getColor throws for an id it can't
      // resolve.
      context.getColor(id);
    }
    for (int id : ids(R.dimen.class)) {
      // Every dimension must be strictly positive, so a zero or negative value fails as well as a
      // missing one.
      assertTrue(resources.getDimension(id) > 0);
    }
  }

  @Test
  public void everyDrawableLoads() throws IllegalAccessException {
    for (int id : ids(R.drawable.class)) {
      assertNotNull(context.getDrawable(id));
    }
  }

  @Test
  public void everyAnimationLoads() throws IllegalAccessException {
    for (int id : ids(R.anim.class)) {
      assertNotNull(AnimationUtils.loadAnimation(context, id));
    }
  }

  @Test
  public void everyThemeAppliesWithoutTitle() throws IllegalAccessException {
    for (int id : ids(R.style.class)) {
      // Each style is applied as a theme, and it must set windowNoTitle to true; the false default
      // makes a missing attribute fail.
      TypedArray attributes = new ContextThemeWrapper(context, id)
          .obtainStyledAttributes(new int[] {android.R.attr.windowNoTitle});
      assertTrue(attributes.getBoolean(0, false));
      // Recycling returns the TypedArray before the next style is tried.
      attributes.recycle();
    }
  }

  @Test
  public void providerPathsParse() throws Exception {
    XmlResourceParser parser = resources.getXml(R.xml.mtg_provider_paths);
    // Skips the prolog events until the first element, which must be the paths root.
    while (parser.next() != XmlPullParser.START_TAG) {
    }
    assertEquals("paths", parser.getName());
  }
}
