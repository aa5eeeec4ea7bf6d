// Stand-in for navigation-fragment-ktx's navArgs() (not served on Maven Central): the fragment's
// arguments read through navigation-common-ktx's NavArgsLazy (the Args class's fromBundle).
package androidx.navigation.fragment

import androidx.fragment.app.Fragment
import androidx.navigation.NavArgs
import androidx.navigation.NavArgsLazy

inline fun <reified Args : NavArgs> Fragment.navArgs(): NavArgsLazy<Args> = NavArgsLazy(Args::class) {
    arguments ?: throw IllegalStateException("Fragment $this has null arguments")
}
