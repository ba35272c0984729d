/*
 * Adds nothing to ConversationFragment; it only gives that class this name.
 */
package app.common;

import chat.ConversationFragment;

public class DefaultBase extends ConversationFragment {
}
