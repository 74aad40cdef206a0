/*
 * Maps layout resource ids to generated binding classes, and activity_device_location is the only
 * layout registered. getDataBinder turns the resource id into an internal code through
 * INTERNAL_LAYOUT_ID_LOOKUP, then checks the root view's tag before building the binding.
 * getLayoutId performs the reverse lookup from tag string to resource id. convertBrIdToString
 * turns BR ids into names, and collectDependencies adds the base adapters mapper so its bindings
 * are found too.
 */
package com.dallator.cnArcher;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dallator.cnArcher.databinding.ActivityDeviceLocationBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYDEVICELOCATION = 1;

  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_device_location, LAYOUT_ACTIVITYDEVICELOCATION);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, so 0 means the layout is not handled here,
    // which is why the internal codes start at 1.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYDEVICELOCATION: {
          // Only this exact tag is accepted. Any other non-null tag throws instead of returning
          // null.
          if ("layout/activity_device_location_0".equals(tag)) {
            return new ActivityDeviceLocationBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_device_location is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    // No layout here is registered for multiple root views, so the switch is empty. For the
    // registered layout a null tag throws, and any other tag falls through to null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Both null and unknown tags yield 0.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for ids outside 0–9.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    /**
     * The keys and names must stay aligned with the constants in BR.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(10);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "action");
      sKeys.put(2, "actionParam");
      sKeys.put(3, "actionValue");
      sKeys.put(4, "details");
      sKeys.put(5, "icon");
      sKeys.put(6, "id");
      sKeys.put(7, "selectable");
      sKeys.put(8, "selected");
      sKeys.put(9, "title");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/activity_device_location_0", R.layout.activity_device_location);
    }
  }
}
