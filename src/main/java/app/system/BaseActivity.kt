/*
 * Base of every screen: inflates the screen's view binding in onCreate, makes its root the content
 * view and exposes it as binding to the subclass.
 */
package app.system

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewbinding.ViewBinding

/**
 * Subclasses pass the binding's inflate function, e.g. ActivityMainBinding::inflate. The binding
 * exists once super.onCreate has returned, so a theme set before super.onCreate applies to it.
 */
abstract class BaseActivity<VB : ViewBinding>(private val inflate: (LayoutInflater) -> VB) : AppCompatActivity() {

    lateinit var binding: VB
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflate(layoutInflater)
        setContentView(binding.root)
    }

    /**
     * Makes the toolbar the action bar; it shows the activity's title.
     */
    fun setupToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
    }
}
