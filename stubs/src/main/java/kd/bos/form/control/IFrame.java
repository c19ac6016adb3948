package kd.bos.form.control;

import kd.bos.entity.IFrameMessage;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: an iframe; keeps its src and the messages posted into it. */
public class IFrame extends Control {
    private String src;
    private final List<IFrameMessage> messages = new ArrayList<>();

    public String getSrc() { return src; }
    public void setSrc(String src) { this.src = src; }

    public void postMessage(IFrameMessage message) {
        messages.add(message);
    }

    public List<IFrameMessage> getMessages() { return messages; }
}
