package com.brideto.ui

import app.ui.LocaleHelper as LocaleManager
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.brideto.App
import demodata.seedDemoData
import events.AppEvent
import org.greenrobot.eventbus.EventBus
import java.util.Locale

internal class MainActLocaleChangeHandler(
  private val lastLocale: Locale?,
  private val act: MainAct,
  private val bundle: Bundle?,
) : (Locale, Boolean) -> Unit {
  override fun invoke(locale: Locale, changed: Boolean) {
    App.addCrashBreadcrumb2("MainAct > onCreate() > frgLangShown == false > lastLocale: $lastLocale, locale: $locale")
    // Same locale: demo data is reseeded only if changed, IntroFrg is passed with
    // POP_BACK_STACK_INCLUSIVE, then the changelog step runs.
    if (locale == lastLocale) {
      if (changed) {
        App.database?.seedDemoData(act, true)
      }
      act.supportFragmentManager.popBackStack("IntroFrg", FragmentManager.POP_BACK_STACK_INCLUSIVE)
      act.showChangelog(this.bundle, changed)
    } else {
      if (changed) {
        // The locale is set before reseeding. LOCALE_CHANGED is posted even when changed is false.
        LocaleManager.get().setLocale(act, locale)
        App.database?.seedDemoData(act, true)
      }
      EventBus.getDefault().post(AppEvent.LOCALE_CHANGED)
    }
  }
}
