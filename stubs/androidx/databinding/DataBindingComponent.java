// Stand-in for androidx.databinding.DataBindingComponent (data-binding runtime, not served here):
// the component type that generated bindings pass around. This app's layouts declare no binding
// adapters, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
