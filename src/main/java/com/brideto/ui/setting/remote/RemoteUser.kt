package com.brideto.ui.setting.remote

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * A user of a remote (PSH115) device: its learned buttons, each running tasks on channels. The
 * device sends them back as JSON; state and the selected indexes live only in the app.
 */
@Keep
class RemoteUser(
    @Expose @SerializedName("userName") var name: String = "",
    @Expose @SerializedName("buttons") var buttons: MutableList<Button> = mutableListOf()
) {
    @Keep
    class Button(
        @Expose @SerializedName("name") var name: String = "",
        @Expose @SerializedName("code") var code: String = "",
        @Expose @SerializedName("tasks") var tasks: MutableList<Task> = mutableListOf(),
        var state: ButtonState = ButtonState.ADD
    ) {
        /**
         * ADD is the row that starts learning, LEARN waits for the key press, DEFAULT is learned.
         */
        enum class ButtonState { ADD, LEARN, DEFAULT }
    }

    @Keep
    class Task(
        @Expose @SerializedName("channel") var channel: Int = 0,
        @Expose @SerializedName("action") var action: Int = 0,
        var selectedChannelIndex: Int = 0,
        var selectedActionIndex: Int = 0,
        var state: TaskState = TaskState.ADD
    ) {
        enum class TaskState { ADD, TASK }
    }
}
