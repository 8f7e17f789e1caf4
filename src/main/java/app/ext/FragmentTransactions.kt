package app.ext

import androidx.fragment.app.FragmentTransaction

/** Sets up a transaction the same way for every screen: its operations may be reordered. */
fun FragmentTransaction.configure(): FragmentTransaction = setReorderingAllowed(true)
