package changelog

import com.brideto.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChangelogParserTest {

    private val context = RuntimeEnvironment.getApplication()

    // "What's new" at the start lists only the releases newer than the one already seen; the
    // drawer's changelog lists them all, each release a header followed by its changes.
    @Test
    fun releasesNewerThanTheSeenVersionAreListedWithTheirChanges() {
        val all = ChangelogParser.loadChangelog(context, R.xml.changelog, 0, 0)
        val header = all.first() as VersionItem
        assertEquals("3.6.0", header.version)
        assertEquals(listOf(ChangeType.NEW, ChangeType.CHANGE, ChangeType.INFO), all.drop(1).map { it.type }.distinct())
        assertTrue(all.drop(1).all { !it.text.isNullOrBlank() })

        assertEquals(all.size, ChangelogParser.loadChangelog(context, R.xml.changelog, 140, -1).size)
        assertTrue(ChangelogParser.loadChangelog(context, R.xml.changelog, 141, -1).isEmpty())
    }
}
