package tv.vhx.tv

// Throw-away placeholder for helper tv2's TvErrorFragment, so branch tv1 compiles; deleted at merge.

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment

class TvErrorFragment : Fragment() {
    var retry: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        Button(inflater.context).apply { text = "Retry"; setOnClickListener { retry?.invoke() } }
}
