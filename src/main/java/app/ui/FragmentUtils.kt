/*
 * Extension helpers for building and committing fragment transactions, where every fragment's tag
 * and back-stack name is its class name from fragmentClassName. Because of that single tag,
 * toggleFragment and popBackStackByTag find fragments by class, so only one instance per class is
 * reachable by tag. Some helpers commit the transaction themselves, while addToTransaction and
 * replaceInTransaction return it for the caller to commit. keepDeviceId and argumentDevice work as
 * a pair through the fragment's arguments bundle.
 */
package app.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.brideto.App
import com.brideto.data.local.db.models.Device

/**
 * Adds and then detaches the fragment in one commit, so it is registered under its class-name tag
 * but has no view until a later attach; the back-stack entry, when requested, uses the same name.
 */
fun AppCompatActivity.addFragment(containerViewId: Int, fragment: Fragment, addToBackStack: Boolean) {
    supportFragmentManager.beginTransaction()
        .add(containerViewId, fragment, fragment.fragmentClassName)
        .detach(fragment)
        .apply { if (addToBackStack) addToBackStack(fragment.fragmentClassName) }
        .commit()
}


/**
 * Always pushes a back-stack entry named after the class, so popBackStackByTag can undo it; the
 * caller must still commit.
 */
fun FragmentTransaction.addToTransaction(containerViewId: Int, fragment: Fragment): FragmentTransaction {
    return add(containerViewId, fragment, fragment.fragmentClassName).addToBackStack(
        fragment.fragmentClassName
    )
}


/**
 * Starts a new transaction and lets the private helper add the fragment and commit.
 */
fun AppCompatActivity.commitAddFragment(containerViewId: Int, fragment: Fragment, addToBackStack: Boolean) {
    supportFragmentManager.beginTransaction().addFragmentToTransaction(containerViewId, fragment, addToBackStack)
}


/**
 * When no bundle is set, an empty one is created and stored, so values put into the returned
 * bundle stay in the fragment's arguments.
 */
fun Fragment.getOrCreateArguments(): Bundle {
    if (arguments == null) arguments = Bundle()
    return arguments!!
}


/**
 * Keeps the device's id in the arguments (nothing for a null device), so that a fragment the
 * system re-creates can look the device up again with argumentDevice.
 */
fun Fragment.keepDeviceId(device: Device?) {
    device?.let { getOrCreateArguments().putInt("deviceId", it.id) }
}


/** The device whose id keepDeviceId kept, read again from the database; null when none was kept. */
fun Fragment.argumentDevice(): Device? =
    arguments?.takeIf { it.containsKey("deviceId") }?.let { App.database?.deviceDao?.findById(it.getInt("deviceId")) }


fun Fragment.getChildFragmentManager() = childFragmentManager


fun Fragment.getActivityFragmentManager() = requireActivity().supportFragmentManager


fun FragmentActivity.getFragmentManager() = supportFragmentManager


/**
 * The class name is used as both tag and back-stack name by every helper here.
 */
val Fragment.fragmentClassName
    get() = javaClass.name


val Fragment.lifecycleViewOwner: LifecycleOwner
    get() = viewLifecycleOwner


/**
 * Built on the view lifecycle, so coroutines launched here are cancelled when the view is
 * destroyed; reading it while no view exists throws.
 */
fun Fragment.getViewLifecycleScope(): LifecycleCoroutineScope = lifecycleViewOwner.lifecycleScope


fun AppCompatActivity.detachFragmentAndCommit(fragment: Fragment) {
    supportFragmentManager.beginTransaction().detach(fragment).commit()
}


/**
 * The view is made focusable and focused because key events reach only the focused view; only the
 * back key's ACTION_DOWN is consumed and runs the action, while other keys and the ACTION_UP pass
 * through.
 */
fun View.setOnBackPressed(onBackPressed: () -> Unit) {
    isFocusableInTouchMode = true
    requestFocus()
    setOnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            onBackPressed()
            true
        } else {
            false
        }
    }
}


private fun FragmentTransaction.addFragmentToTransaction(
    containerViewId: Int,
    fragment: Fragment,
    addToBackStack: Boolean
) {
    add(containerViewId, fragment, fragment.fragmentClassName)
        .apply { if (addToBackStack) addToBackStack(fragment.fragmentClassName) }
        .commit()
}


/**
 * Pops every entry above the one named tag and that entry as well, because of
 * POP_BACK_STACK_INCLUSIVE.
 */
fun FragmentManager.popBackStackByTag(tag: String) {
    popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
}


/**
 * Replaces whatever the container holds and records a back-stack entry, so back brings the
 * previous fragment back; nothing is committed here.
 */
fun FragmentTransaction.replaceInTransaction(containerViewId: Int, fragment: Fragment): FragmentTransaction {
    return replace(containerViewId, fragment, fragment.fragmentClassName).addToBackStack(
        fragment.fragmentClassName
    )
}


fun AppCompatActivity.removeFragmentAndCommit(fragment: Fragment) {
    supportFragmentManager.beginTransaction().remove(fragment).commit()
}


/**
 * Looks up the class-name tag: if a fragment of the same class is present, it is removed with a
 * plain remove commit; otherwise the given fragment is added and committed. Example: the first
 * call shows it, and a second call removes it.
 */
fun AppCompatActivity.toggleFragment(containerViewId: Int, fragment: Fragment, addToBackStack: Boolean) {
    val existsFragment = supportFragmentManager.findFragmentByTag(fragment.fragmentClassName)
    if (existsFragment != null) removeFragmentAndCommit(existsFragment)
    else commitAddFragment(containerViewId, fragment, addToBackStack)
}
