/*
 * Callback that SHandler invokes with the Msg it delivered.
 */
package hf.lib.handler;

public interface IHandleMsg {
    void onHandleMsg(Msg msg);
}
