package net.tl;

import java.util.ArrayList;

/**
 * Media kinds that a message bubble draws from their own fields: a contact card, a place, a
 * document.
 */
public abstract class Media extends TlObject {

    public String contactName;
    public ArrayList<String> phoneNumbers = new ArrayList<>();
    public double latitude;
    public double longitude;
}
