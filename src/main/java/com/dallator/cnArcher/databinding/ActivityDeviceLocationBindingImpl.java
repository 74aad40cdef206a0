/*
 * Concrete binding for the device location layout, which has no variables and no binding
 * expressions. The static table maps five view ids to slots of the array that mapBindings fills,
 * and those views go to the base constructor. A single dirty flag only records whether a rebind is
 * pending. invalidateAll sets the flag and requests a rebind, and executeBindings just clears it
 * because there is nothing to bind.
 */
package com.dallator.cnArcher.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.dallator.cnArcher.R;

public class ActivityDeviceLocationBindingImpl extends ActivityDeviceLocationBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The slot numbers index the array that mapBindings returns; slot 0 is the root, so mainSV
        // reads bindings[0].
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.lat_long_layout, 1);
        sViewsWithIds.put(R.id.switch1, 2);
        sViewsWithIds.put(R.id.latitude, 3);
        sViewsWithIds.put(R.id.longitude, 4);
        // This id comes from a different R class than the other four ids.
        sViewsWithIds.put(com.dallator.cnMaestro.installer.R.id.btnDone, 5);
    }

    public ActivityDeviceLocationBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // An array size of 6 covers the root at slot 0 plus the five id-mapped views in slots 1 to
        // 5.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ActivityDeviceLocationBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[5]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ScrollView) bindings[0]
            , (android.widget.Switch) bindings[2]
            );
        // mainSV is the root view, so its layout tag is cleared before setRootTag records this
        // binding on the root.
        this.mainSV.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // One bit is enough because the layout has no variables; any non-zero value means
                // a rebind is pending.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // Accepts any variable id and ignores the value, returning true whatever id is passed.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    /**
     * The field starts with every bit set, and the constructor's invalidateAll then narrows it to
     * 0x1.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
