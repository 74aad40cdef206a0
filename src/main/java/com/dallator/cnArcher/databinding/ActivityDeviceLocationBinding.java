/*
 * Data binding base type for the device location layout. It holds that layout's six views as final
 * fields and offers static factories that either inflate the layout or bind a view that is already
 * inflated. Every factory ends in ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.activity_device_location, so the data binding runtime picks the concrete subclass and
 * this class never names it. The non-deprecated overloads differ from the deprecated ones only in
 * filling in DataBindingUtil's default component.
 */
package com.dallator.cnArcher.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dallator.cnArcher.R;

public abstract class ActivityDeviceLocationBinding extends ViewDataBinding {
  @NonNull
  public final Button btnDone;

  @NonNull
  public final LinearLayout latLongLayout;

  @NonNull
  public final TextView latitude;

  @NonNull
  public final TextView longitude;

  @NonNull
  public final ScrollView mainSV;

  @NonNull
  public final Switch switch1;

  protected ActivityDeviceLocationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnDone, LinearLayout latLongLayout, TextView latitude, TextView longitude,
      ScrollView mainSV, Switch switch1) {
    // ViewDataBinding takes the root view and the local field count; the view fields are assigned
    // only after that base setup.
    super(_bindingComponent, _root, _localFieldCount);
    this.btnDone = btnDone;
    this.latLongLayout = latLongLayout;
    this.latitude = latitude;
    this.longitude = longitude;
    this.mainSV = mainSV;
    this.switch1 = switch1;
  }

  @NonNull
  public static ActivityDeviceLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component, which may be null when none has been set.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ActivityDeviceLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout resource fixes which views exist, so the returned object's fields match
    // activity_device_location.
    return ViewDataBinding.<ActivityDeviceLocationBinding>inflateInternal(inflater, R.layout.activity_device_location, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityDeviceLocationBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the overload with a root, but the result is never attached to a parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ActivityDeviceLocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null root and attachToRoot false, the inflated view has no parent; the caller must
    // add it to a container.
    return ViewDataBinding.<ActivityDeviceLocationBinding>inflateInternal(inflater, R.layout.activity_device_location, null, false, component);
  }

  public static ActivityDeviceLocationBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ActivityDeviceLocationBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from activity_device_location, since the layout id is
    // passed to the generic bind.
    return (ActivityDeviceLocationBinding)bind(component, view, R.layout.activity_device_location);
  }
}
