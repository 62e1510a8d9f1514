// The views of fragment_contact_support by id, which the kotlin-android-extensions plugin made
// before Kotlin 2.
package kotlinx.android.synthetic.main.fragment_contact_support

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import tv.vhx.R

val Fragment.toolbar: Toolbar get() = requireView().findViewById(R.id.toolbar)
val Fragment.nameLayout: TextInputLayout get() = requireView().findViewById(R.id.nameLayout)
val Fragment.nameField: EditText get() = requireView().findViewById(R.id.nameField)
val Fragment.emailLayout: TextInputLayout get() = requireView().findViewById(R.id.emailLayout)
val Fragment.emailField: EditText get() = requireView().findViewById(R.id.emailField)
val Fragment.issueLayout: TextInputLayout get() = requireView().findViewById(R.id.issueLayout)
val Fragment.issueField: EditText get() = requireView().findViewById(R.id.issueField)
val Fragment.issueClickArea: View get() = requireView().findViewById(R.id.issueClickArea)
val Fragment.detailsLabel: TextView get() = requireView().findViewById(R.id.detailsLabel)
val Fragment.detailsField: EditText get() = requireView().findViewById(R.id.detailsField)
val Fragment.sendButton: TextView get() = requireView().findViewById(R.id.sendButton)
val Fragment.loadingView: View get() = requireView().findViewById(R.id.loadingView)
