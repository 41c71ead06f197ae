/*
 * Stand-in for the binding-adapter component interface that Android's data-binding compiler
 * generates in an app's build; this app declares no binding adapters, so it has no members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
