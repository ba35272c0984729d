package app.mention;

import android.text.SpannableStringBuilder;

import app.settings.AppPreferences;

import com.cyvevo.ondjoss.components.NullSafePair;

import app.chat.message.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import app.session.ChatManager;

import app.util.PseudoUtils;

import app.wire.core.ExtendedVariant;
import app.wire.core.Variant;

/**
 * Rewrites mention ranges in text and returns the new text with variants moved to match.
 */
public class MentionFormatter {

	/**
	 * index is the start and offset the length. The range must lie inside original: index 3,
	 * offset 5 fits length 8 but not 7.
	 */
	private static boolean isOutOfRange(CharSequence original, Variant mentionVariant){
		return mentionVariant.index < 0
				|| mentionVariant.offset < 0
				|| mentionVariant.index + mentionVariant.offset > original.length();
	}

	/**
	 * Ascending by index. Collections.sort is stable, so equal starts keep their input order.
	 */
	private static int compareByStart(Variant v1, Variant v2){
		if(v1.index > v2.index){
			return 1;
		}else if(v1.index < v2.index){
			return -1;
		}

		return 0;
	}

	private static CharSequence formatMention(
			Function<Void, User> selfUserFunc,
			Function<Integer, User> userFunc,
			ExtendedVariant mentionVariant){

		User mentionedUser;
		// A negative extra refers to the current user. With no selfUserFunc, extra == -id gives
		// "@magic", e.g. id 42 and extra -42.
		if(mentionVariant.extra < 0){
			mentionedUser = selfUserFunc != null ?
					selfUserFunc.apply(null)
					: AppPreferences.getInstance().getCurrentUser();
			if(mentionedUser == null)
				return null;

			if(selfUserFunc == null && mentionVariant.extra == -mentionedUser.id)
				return "@magic";
		}else{
			mentionedUser = userFunc != null ?
					userFunc.apply(mentionVariant.extra)
					: ChatManager.getInstance().getUser(mentionVariant.extra);
		}
		if(mentionedUser == null)
			return null;
		StringBuilder bd = new StringBuilder();
		bd.append('@').append(mentionedUser.getSearchName());
		return bd.toString();
	}

	/**
	 * Same rules without injected lookups. Other users appear by formatted pseudo, the current
	 * user by search name.
	 */
	private static CharSequence formatMentionPlain(ExtendedVariant mentionVariant){

		User mentionedUser;
		if(mentionVariant.extra < 0){
			mentionedUser = AppPreferences.getInstance().getCurrentUser();
			if(mentionedUser == null)
				return null;

			if(mentionVariant.extra == -mentionedUser.id)
				return "@magic";
			else
				return "@" + mentionedUser.getSearchName();
		}else{
			mentionedUser = ChatManager.getInstance().getUser(mentionVariant.extra);
		}
		if(mentionedUser == null)
			return null;

		return "@" + PseudoUtils.formatPseudo(mentionedUser.pseudo);
	}

	private static NullSafePair<CharSequence, ArrayList<Variant>> replaceSpans(CharSequence original, List<Variant> variants,
														 Function<ExtendedVariant, CharSequence> mapper){
		// Null text or no variants returns the input as is, with the variants copied but not
		// range-checked. A null list throws.
		if(original == null || variants.isEmpty()){
			return new NullSafePair<>(original, new ArrayList<>(variants));
		}

		ArrayList<Variant> linkedVariants = new ArrayList<>(variants);
		Collections.sort(linkedVariants, (v1, v2) -> compareByStart(v1, v2));

		SpannableStringBuilder bd = new SpannableStringBuilder();
		ArrayList<Variant> returnVariants = new ArrayList<>();
		int position = 0;
		for(Variant v : linkedVariants){
			// Out-of-range variants are dropped from both the text rewrite and the returned list.
			if(isOutOfRange(original, v))
				continue;

			bd.append(original.subSequence(position, v.index));
			// Every variant must be an ExtendedVariant, or this cast throws.
			ExtendedVariant vE = (ExtendedVariant) v;

			CharSequence newSeq = mapper.apply(vE);

			ExtendedVariant returnVariant = new ExtendedVariant();
			returnVariant.extra = vE.extra;
			// Index in the new text: "hi @x!" with index 3, offset 2 mapped to "@alice" gives
			// index 3, offset 6.
			returnVariant.index = bd.length();
			if(newSeq != null){
				returnVariant.offset = newSeq.length();
				bd.append(newSeq);
			}else{
				// A null mapping keeps the original characters and length.
				returnVariant.offset = v.offset;
				bd.append(original.subSequence(v.index, v.index + v.offset));
			}

			returnVariants.add(returnVariant);
			position = v.index + v.offset;
		}
		if(position < original.length()){
			bd.append(original.subSequence(position, original.length()));
		}
		return new NullSafePair<>(bd, returnVariants);
	}

	public static NullSafePair<CharSequence, ArrayList<Variant>> replaceMentionsWithIds(
			final CharSequence originalText, List<Variant> mentions,
			final Function<Integer, User> getUserFromId, final Function<Void, User> getSelfUser){

		return replaceSpans(originalText, mentions, v -> formatMention(getSelfUser, getUserFromId, v));
	}

	public static NullSafePair<CharSequence, ArrayList<Variant>> replaceMentionsPlain(
			final CharSequence captionText, ArrayList<Variant> variants){

		return replaceSpans(captionText, variants, v -> formatMentionPlain(v));
	}

}
