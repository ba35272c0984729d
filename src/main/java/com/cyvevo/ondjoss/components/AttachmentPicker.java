package com.cyvevo.ondjoss.components;

import android.os.Bundle;

import app.base.Navigator;
import app.base2.ToolbarFragment;
import app.map.LocationPickerFragment;

import audiopicker.AudioPickerFragment;

import documents.picker.DocumentPickerFragment;

import phonebook.PhonebookFragment;

/**
 * Opens the pickers of the compose bar's attachment strip. Each result comes back to the host
 * under the given request code (see InputPanel.onActivityResult).
 */
public final class AttachmentPicker {

    private AttachmentPicker() {
    }

    /**
     * Opens the phone book once the contacts were (re)loaded; the picked contact comes back
     * serialized under "result".
     */
    public static void startContactPicker(ToolbarFragment host, int requestCode) {
        Navigator.showFragmentForResult(host.requireContext(), PhonebookFragment.class, null, requestCode, host);
    }

    /** The audio picker; the picked files come back under "extra_selected_music". */
    public static void startAudioPicker(ToolbarFragment host, int requestCode, long chatId) {
        Navigator.showFragmentForResult(host.requireContext(), AudioPickerFragment.class, chatArgs(chatId), requestCode, host);
    }

    /** The map picker; the point comes back serialized under "result". */
    public static void startLocationPicker(ToolbarFragment host, int requestCode) {
        Navigator.showFragmentForResult(host.requireContext(), LocationPickerFragment.class, null, requestCode, host);
    }

    /** The document picker; the files come back under "extra_selected_documents". */
    public static void startDocumentPicker(ToolbarFragment host, int requestCode, long chatId) {
        Navigator.showFragmentForResult(host.requireContext(), DocumentPickerFragment.class, chatArgs(chatId), requestCode, host);
    }

    /**
     * A positive id is a user and goes as the int "recipient_id"; otherwise its negation goes as
     * "chat_id".
     */
    static Bundle chatArgs(long chatId) {
        Bundle bundle = new Bundle();
        if (chatId > 0) {
            bundle.putInt("recipient_id", (int) chatId);
        } else {
            bundle.putLong("chat_id", -chatId);
        }
        return bundle;
    }
}
