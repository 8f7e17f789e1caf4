/*
 * Java-style call form of the configure extension for fragment transactions.
 */
package app.util

import androidx.fragment.app.FragmentTransaction
import app.ext.configure

fun applyTransaction(transaction: FragmentTransaction): FragmentTransaction = transaction.configure()
