/*
 * Bridge reply that passes each reply on to target, cast to RemovalCallback.
 */
package app.dispatch

class ReplyHandler(@JvmField val target: Any, @JvmField val taskId: Int) : bridge.Bridge.Reply {
    override fun reply(reply: Any?) = (target as webview.RemovalCallback).onReply(reply)
}
