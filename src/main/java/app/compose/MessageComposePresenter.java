/*
 * Drives a compose sheet whose behaviour is picked by the integer sheet choice read from the
 * arguments, along with a chat id and an optional list of contact ids. loadData checks those
 * arguments, asks the view to render the sheet, and caches the chat or resolved users that send
 * later needs. User input (text, caption, language, themes, location, anonymous and silent flags)
 * is held in nullable fields until send. For sheet choice 1, send launches a call through
 * VoipCallLauncher; otherwise it builds a ChatParticipantsInfo RPC request. RPC callbacks are
 * reposted with Utils.post before they touch the view, and a successful send response stores the
 * returned chat and acts on each room update.
 */
package app.compose;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;

import com.cyvevo.ondjoss.service.voip.VoipCallLauncher;
import com.cyvevo.ondjoss.ui.base.BasePresenter;

import app.base.BaseActivity;
import app.chat.message.Chat;
import app.chat.message.User;
import app.dispatch.ChatSyncManager;
import app.profile.ProfilePicturePresenter;
import app.session.ChatManager;
import app.util.Utils;
import app.wire.core.Variant;
import app.wire2.Message;
import app.wire2.Update;
import app.wire2.UpdateRoom;
import net.lordatro.schema.CallSetting;
import net.lordatro.schema.ChatParticipantsInfo;
import theming.Theme;
import theming.ThemeList;
import settings.CallSettingResult;
import rpc.RpcError;
import serialization.BinaryReader;
import sessionmanager.NetworkManager;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class MessageComposePresenter extends BasePresenter<MessageComposeView> {
    /**
     * Defaults to -1 when the argument is absent; loadData rejects that value only for sheet
     * choice 1.
     */
    private final long chatId;
    /**
     * Defaults to -1 when absent, which loadData rejects.
     */
    private final int sheetChoice;
    private Chat chat;
    /**
     * Set only through showThemeNames from a decoded onResult payload; null means no themes, which
     * for sheet choice 0 makes send ask the view for a theme result first.
     */
    private ThemeList themes;
    /**
     * latitude and longitude hold values only while hasLocation is true and are always set or
     * cleared together with it.
     */
    private Double latitude;
    private Double longitude;
    private String messageText;
    private CharSequence caption;
    /**
     * anonymous and silent are boxed so that null means never set; send resolves null to different
     * defaults in its call and request branches.
     */
    private Boolean anonymous;
    private Boolean silent;
    private String languageCode;
    private String languageName;
    private boolean hasLocation;
    /**
     * Null when the "contacts" key is absent.
     */
    private final ArrayList<Integer> contactIds;
    /**
     * Filled only by loadData for sheet choice 3 and read by send for that same choice, so
     * loadData must run before send.
     */
    private ArrayList<User> contacts;

    public MessageComposePresenter(MessageComposeView view, Bundle args) {
        super(view);
        sheetChoice = args.getInt("sheet_choice", -1);
        // languageName stays null until onResult or getLanguageName fills it.
        languageCode = getDataManager().getCurrentSelectedLang();
        chatId = args.getLong("chat_id", -1L);
        contactIds = args.containsKey("contacts")
                ? args.getIntegerArrayList("contacts")
                : null;
    }

    private static Long getLongId(Theme t) {
        return t.id;
    }

    /**
     * Shows a progress dialog whose cancel action finishes the view, then sends a CallSetting with
     * enabled set to false for the given id. The dialog is passed into the callback so that
     * onDialogResult can dismiss it.
     */
    private void requestChat(long callId) {
        MessageComposePresenter composePresenter = this;
        DialogInterface dg = getView().showProgressDialog(composePresenter::onRequestCancelled);
        CallSetting callSetting = new CallSetting();
        callSetting.callId = callId;
        callSetting.enabled = false;
        bindRequest(getDataManager()
                .performRPCRequest(callSetting, (response, rpcError) ->
                        composePresenter.onDialogResultUi(dg, response, rpcError)));
    }

    private static Integer getContactId(User user) {
        return user.id;
    }

    /**
     * On error, only a snackbar is shown. Otherwise the first entity is stored as a chat through
     * ChatManager. Each UpdateRoom child then either sends requestChat with the room's chat id
     * (sheet choice 4) or registers a call-state listener keyed by the chat id and launches a call
     * that finishes the view when it ends.
     */
    private void handleSendResponse(RpcError rpcError, Message message) {
        getView().hideLoading();
        if (rpcError != null) {
            getView().showSnackbar(rpcError.errorMessage);
        } else {
            Chat c = message.entities.get(0);
            ChatManager.getInstance().putChats(new ArrayList<>(java.util.Collections.singletonList(c)), false);

            for (Update upd : message.children) {
                if (upd instanceof UpdateRoom) {
                    UpdateRoom uc = (UpdateRoom) upd;
                    if (sheetChoice == 4) {
                        requestChat(uc.chatId);
                    } else {
                        Chat.CallStateListener listener = new Chat.CallStateListener();
                        listener.callInfo = uc.call;
                        listener.id = c.id;
                        listener.chatId = c.id;
                        ChatManager.getInstance().setCallStateListener(c.id, listener);
                        VoipCallLauncher.launch(c, (BaseActivity) getView().getContext(),
                                new VoipCallLauncher.CallOptions(false), this::onCallEnded);
                    }
                }
            }
        }
    }

    private void onCallEnded() {
        getView().finishWithResult(null);
    }

    /**
     * Reposts the RPC callback through Utils.post and swaps the argument order to match
     * handleSendResponse.
     */
    private void handleSendResult(Message message, RpcError rpcError) {
        Utils.post(() -> handleSendResponse(rpcError, message));
    }

    /**
     * Receives the caption from the editor opened by editCaption.
     */
    private void setCaption(CharSequence s) {
        caption = s;
        getView().showCaption(caption);
    }

    private void onRequestCancelled() {
        getView().finishWithResult(null);
    }

    private void dismissView() {
        getView().refresh();
    }

    /**
     * Dismisses the progress dialog and finishes the view whatever the response or error.
     */
    private void onDialogResult(DialogInterface dg, RpcError rpcError, CallSettingResult limitsResponse) {
        dg.dismiss();
        getView().finishWithResult(null);
    }

    private void onDialogResultUi(DialogInterface dialogInterface, CallSettingResult limitsResponse, RpcError rpcError) {
        Utils.post(() -> onDialogResult(dialogInterface, rpcError, limitsResponse));
    }

    /**
     * A null location clears the coordinates, so a stale fix is not sent. The view is told the
     * resulting state in both cases.
     */
    private void onLocationReceived(Location loc) {
        if (loc == null) {
            hasLocation = false;
            latitude = null;
            longitude = null;
        } else {
            hasLocation = true;
            Double d = loc.getLatitude();
            latitude = d;
            d = loc.getLongitude();
            longitude = d;
        }
        getView().showLocationState(hasLocation);
    }

    /**
     * Joins theme names with ", " and adds the separator only once the builder is non-empty; for
     * example, themes A and B give "A, B".
     */
    private void showThemeNames(ThemeList them) {
        themes = them;
        StringBuilder sb = new StringBuilder();
        for (Theme theme : them.items) {
            if (sb.length() != 0) {
                sb.append(", ");
            }
            sb.append(theme.name);
        }
        getView().showThemeNamesText(sb.toString());
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * Checks run in this order: blank text is rejected for every sheet except 1. Sheet 0 without
     * themes asks the view for a theme result with request code 5, and onResult then calls send
     * again. Sheet 1 launches a call without the connection check. All other sheets need
     * connection state 3 before the request is built.
     */
    public void send() {
        Chat c;
        if (sheetChoice != 1 && Utils.isBlank(messageText)) {
            getView().showEmptyTextError();
        } else if (sheetChoice == 0 && themes == null) {
            getView().returnResult(null, 5);
        } else if (sheetChoice == 1) {
            VoipCallLauncher.CallOptions options = new VoipCallLauncher.CallOptions(true);
            options.text = messageText;
            if (!Utils.isBlank(caption)) {
                CharSequence[] arr = new CharSequence[]{caption};
                ArrayList<Variant> md = ChatSyncManager.parseMarkdown(arr);
                // The caption is read back from arr[0] after parsing, so any change parseMarkdown
                // makes to the array element is what gets sent.
                options.caption = arr[0].toString().trim();
                options.entities = md;
            }
            // An unset anonymous counts as true. Silent is true if either flag is unset, anonymous
            // is true, or silent is true; for example, anonymous false with silent false gives
            // false.
            options.anonymous = anonymous == null || anonymous;
            options.silent = silent == null || anonymous == null || anonymous || silent;
            c = chat;
            MessageComposePresenter composePresenter = this;
            VoipCallLauncher.launch(c, (BaseActivity) getView().getContext(), options, composePresenter::dismissView);
        } else if (NetworkManager.getInstance().getConnectionState() != 3) {
            getView().showNotConnected();
        } else {
            ChatParticipantsInfo request = new ChatParticipantsInfo();
            // A fresh random value is drawn on every send.
            request.count = Utils.random.nextInt();
            // An unset anonymous defaults to true on every sheet except 0, where it defaults to
            // false.
            boolean anon = anonymous == null ? sheetChoice != 0 : anonymous;
            request.isMuted = anon;
            // silent1 is true when silent is unset or anon is true, so the second operand is
            // reached only when silent is non-null.
            boolean silent1 = silent == null || anon;
            request.canChangeMuted = silent1 || silent;
            boolean geo = hasLocation;
            request.hasGeo = geo;
            if (geo) {
                request.latitude = latitude;
                request.longitude = longitude;
            }
            // flag bits mark which optional fields are present
            if (!Utils.isBlank(messageText)) {
                // Bits accumulate with |=; for example, text, a caption with markdown entities and
                // a language give 8|16|512|32 = 568.
                request.flags |= 8;
                request.title = messageText.trim();
            }
            if (!Utils.isBlank(caption)) {
                request.flags |= 16;
                CharSequence[] arr = new CharSequence[]{caption};
                ArrayList<Variant> md = ChatSyncManager.parseMarkdown(arr);
                request.slug = arr[0].toString().trim();
                // Bit 512 is set only when parsing yields at least one entity; a plain caption
                // carries bit 16 alone.
                if (md != null && md.size() > 0) {
                    request.flags |= 512;
                    request.participants = md;
                }
            }
            if (!Utils.isBlank(languageCode)) {
                request.flags |= 32;
                request.description = languageCode.trim();
            }
            if (themes != null) {
                request.flags |= 64;
                request.ids.addAll(themes.items.stream()
                        .map(MessageComposePresenter::getLongId)
                        .collect(Collectors.toList()));
            }
            // Sheets 2 and 3 both set bit 128, but only sheet 3 adds contact ids, taken from the
            // users cached by loadData.
            if (sheetChoice == 2 || sheetChoice == 3) {
                request.flags |= 128;
                if (sheetChoice == 3) {
                    request.codes.addAll(contacts.stream()
                            .map(MessageComposePresenter::getContactId)
                            .collect(Collectors.toList()));
                }
            }
            MessageComposePresenter composePresenter = this;
            getDataManager().performRPCRequest(request, (response, rpcError) ->
                    composePresenter.handleSendResult(response, rpcError));
            // The state is reset right after dispatch, without waiting for the response that
            // handleSendResult delivers.
            getView().resetState();
        }
    }

    public void showCurrentLanguage() {
        getView().showLanguageCode(languageCode);
    }

    public void editCaption() {
        MessageComposePresenter composePresenter = this;
        getView().showCaptionEditor(caption, composePresenter::setCaption);
    }

    /**
     * Serializes the current themes into bytes and returns them with request code 4, or returns
     * null bytes when no themes are set.
     */
    public void returnThemes() {
        byte[] arr = null;
        if (themes != null) {
            BinaryReader or = new BinaryReader();
            themes.writeTo(or);
            arr = or.toBytes();
            or.close();
        }
        getView().returnResult(arr, 4);
    }

    /**
     * Lazily finds languageCode's index in languageCodes and reads the same index of
     * languageNames. The result is cached, so the lookup repeats only while the stored name is
     * blank.
     */
    public String getLanguageName() {
        return !Utils.isBlank(languageName)
                ? languageName
                : (languageName =
                ProfilePicturePresenter.languageNames[Utils.indexOfString(languageCode,
                        ProfilePicturePresenter.languageCodes)]);
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Request code 3 updates the language only when both name and code are non-blank. Codes 4 and
     * 5 decode a non-empty themes payload and display it. A failed code 5 refreshes the view;
     * other failures do nothing.
     */
    public void onResult(boolean success, int requestCode, Bundle bundle) {
        if (success) {
            if (requestCode == 3) {
                String lang = bundle.getString("lang_name");
                String code = bundle.getString("lang_code");
                if (!Utils.isBlank(lang) && !Utils.isBlank(code)) {
                    languageCode = code;
                    languageName = lang;
                    getView().showLanguageName(lang);
                }
            } else if (requestCode == 4 || requestCode == 5) {
                byte[] arr = bundle.getByteArray("themes");
                if (arr != null && arr.length > 0) {
                    BinaryReader or = new BinaryReader(arr);
                    // The reader is configured and its header consumed before readFrom, so the
                    // list is read from what follows the header.
                    or.setSigned(false);
                    or.readHeader(false);
                    ThemeList _themes = new ThemeList();
                    _themes.readFrom(or, false);
                    or.close();
                    showThemeNames(_themes);
                }
                // Retries the send that asked for code 5, but only once themes exist, so an empty
                // result does not trigger another request.
                if (requestCode == 5 && themes != null) {
                    send();
                }
            }
        } else if (requestCode == 5) {
            getView().refresh();
        }
    }

    /**
     * Invalid arguments refresh the view: a negative choice, choice 1 with no chat id, or choice 3
     * with no contact ids.
     */
    public void loadData() {
        // unknown sheet choices above 4 leave the view untouched
        if (sheetChoice < 0
                || (sheetChoice == 1 && chatId == -1L)
                || (sheetChoice == 3 && (contactIds == null || contactIds.isEmpty()))) {
            getView().refresh();
        } else if (sheetChoice == 1) {
            // Cached for the call branch of send.
            chat = ChatManager.getInstance().getChat(chatId);
            getView().showSheetContent(sheetChoice, chat, null);
        } else if (sheetChoice == 0 || sheetChoice == 2 || sheetChoice == 4) {
            getView().showSheetContent(sheetChoice, null, null);
        } else if (sheetChoice == 3) {
            ArrayList<User> list = new ArrayList<>();
            // Ids that ChatManager cannot resolve are skipped; if none resolve, the view is
            // refreshed instead of shown.
            for (int i : contactIds) {
                User user = ChatManager.getInstance().getUser(i);
                if (user == null) {
                    continue;
                }
                list.add(user);
            }
            if (list.isEmpty()) {
                getView().refresh();
            } else {
                contacts = list;
                getView().showSheetContent(sheetChoice, null, list);
            }
        }
    }

    public void onLocationPermission(boolean granted) {
        if (granted) {
            getView().requestLocation(this::onLocationReceived);
        } else {
            // Denial clears the location so that send does not include stale coordinates.
            hasLocation = false;
            latitude = null;
            longitude = null;
        }
    }

    public void setMessageText(Editable editable) {
        // The text is stored trimmed; send trims it again when it fills the title.
        messageText = editable == null ? null : editable.toString().trim();
    }
}
