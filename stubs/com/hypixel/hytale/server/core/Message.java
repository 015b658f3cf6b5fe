/*
 * Stand-in for the Hytale server's chat message: a text with an optional colour and link,
 * shown by toString().
 */
package com.hypixel.hytale.server.core;

public class Message {

    private final String text;
    private String color;
    private String link;

    private Message(String text) {
        this.text = text;
    }

    public static Message raw(String text) {
        return new Message(text);
    }

    public Message color(String color) {
        this.color = color;
        return this;
    }

    public Message link(String url) {
        this.link = url;
        return this;
    }

    @Override
    public String toString() {
        return text + (color != null ? " [color " + color + "]" : "") + (link != null ? " [link " + link + "]" : "");
    }
}
