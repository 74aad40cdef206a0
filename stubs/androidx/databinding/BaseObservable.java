// Stand-in for androidx.databinding.BaseObservable (data-binding runtime, not served here): the
// base class of the app's observable models (model.Info, model.Device). The app calls none of its
// members.
package androidx.databinding;

public class BaseObservable {
}
