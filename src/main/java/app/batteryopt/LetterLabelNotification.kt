/*
 * Replaces the base class labels with four fixed single-letter labels.
 */
package app.batteryopt

class LetterLabelNotification : PowerNotificationViews() {
    private var labels2 = arrayOf("A", "B", "C", "D")

    override fun getLabels(): Array<String> {
        return labels2
    }
}
