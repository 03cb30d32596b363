/*
 * Mutable carrier whose what and obj reach the callback unchanged.
 */
package hf.lib.handler;

/**
 * A message for SHandler: iHandleMessage receives it on the main thread after delay ms.
 */
public class Msg {
    public int what;
    public long delay;
    public IHandleMsg iHandleMessage;
    public Object obj;
}
