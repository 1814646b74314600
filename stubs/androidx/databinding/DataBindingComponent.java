// Stand-in for the databinding runtime's androidx.databinding.DataBindingComponent (served only as
// 9.0.0 with Kotlin and newer lifecycle): the holder of binding adapters, empty for this app.
package androidx.databinding;

public interface DataBindingComponent {
}
