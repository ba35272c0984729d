/*
 * Process-wide singleton holding the results of a message search in one chat and a cursor over
 * them. A non-empty query to navigate starts a new search; an empty one moves the cursor through
 * loaded results or asks for the page after the last loaded message. Replies go through
 * postPageLoaded, which hands onPageLoaded to Utils.post; onPageLoaded stores the results and
 * posts SEARCH_RESULTS_LOADED with the current item. requestSeq tags each request so that replies
 * to replaced requests are ignored.
 */
package app.session;

import androidx.collection.LongSparseArray;

import com.cyvevo.ondjoss.components.EventBus;

import db.cache.ChatStore;

import filter.RequestFilter;

import peers.ChatPeer;
import peers.ContactKey;

import messages.MessageBatch;
import messages.MessageBatchWithCount;
import messages.SendMedia;

import app.chat.message.MessageItem;

import java.util.ArrayList;

import protocol.Message;

import rpc.RpcError;

import sessionmanager.NetworkManager;

import app.util.Utils;

public class MessageHistory{
	private static MessageHistory instance;
	private final LongSparseArray<MessageItem> itemsById = new LongSparseArray<>();
	private final ArrayList<MessageItem> items = new ArrayList<>();
	private int requestId;
	private int requestSeq;
	private int position;
	private boolean hasMore;
	private String lastQuery;
	private int totalCount;
	
	/**
	 * The second check inside the lock stops two threads that both saw null from each creating an
	 * instance.
	 */
	public static MessageHistory getInstance(){
		MessageHistory localInstance = instance;
		if(localInstance==null){
			synchronized(MessageHistory.class){
				if((localInstance=instance)==null){
					localInstance=new MessageHistory();
					instance=localInstance;
				}
			}
		}
		return localInstance;
	}

	/**
	 * Bit 1 is set unless the cursor is at or past the last loaded item while hasMore is true, and
	 * bit 2 is set when the cursor is past the first item. Example: with 5 items and position 4,
	 * hasMore false gives 3 and hasMore true gives 2.
	 */
	private int navFlags(){
		boolean atLast = position >= items.size()-1 && hasMore;
		int flags = atLast
			?0
			:1;
		if(position>0){
			flags|=2;
		}
		return flags;
	}
	
	private void onPageLoaded(int seq, RpcError error, MessageBatch response, SendMedia request, int sendId){
		// A newer navigate call has incremented requestSeq, so a reply to an older request is
		// dropped without touching any state.
		if(seq!=requestSeq)return;
		requestId=0;
		if(error!=null)return;
		ChatStore.getInstance().putChatsAndUsers(response.users, response.chats, true, true);
		ChatManager.getInstance().putChats(response.chats, false);
		ChatManager.getInstance().putUsers(response.users, false);
		// randomId 0 marks the first page of a new query, so the old results and cursor are
		// cleared before the new ones are stored.
		if(request.randomId==0){
			position=0;
			items.clear();
			itemsById.clear();
			totalCount=0;
		}
		// At most 20 messages from each reply are kept, and each is indexed by id for containsId.
		int stop = Math.min(20, response.messages.size());
		boolean appended=false;
		for(int i=0;i<stop;i++){
			Message message = response.messages.get(i);
			MessageItem item = new MessageItem(message, false, false);
			items.add(item);
			itemsById.put(item.getId(), item);
			appended=true;
		}
		hasMore=response.messages.size()!=21;
		if(request.randomId==0){
			// The total comes from the reply's count when the reply carries one, otherwise from
			// the number of messages; it is set only on the first page.
			totalCount=response instanceof MessageBatchWithCount
				?((MessageBatchWithCount)response).count
				:response.messages.size();
		}
		if(items.isEmpty()){
			// No results still produce a notification, with id 0 and position 0, so listeners
			// learn that the search finished.
			EventBus.getInstance().postNotification(EventBus.SEARCH_RESULTS_LOADED, sendId, 0L, navFlags(), 0L, 0, 0);
		}else if(appended){
			// Keeps the cursor inside the list before reading the current item.
			if(position>=items.size()){
				position=items.size()-1;
			}
			MessageItem current = items.get(position);
			EventBus.getInstance().postNotification(EventBus.SEARCH_RESULTS_LOADED, sendId, current.getId(), navFlags(), current.getDialogId(), position, totalCount);
		}
	}
	
	private void postPageLoaded(int seq, SendMedia request, int sendId, MessageBatch response, RpcError error){
		Utils.post(()->onPageLoaded(seq, error, response, request, sendId));
	}
	
	public boolean containsId(long id){
		// LongSparseArray finds the key by binary search over the stored ids.
		return itemsById.indexOfKey(id)>=0;
	}
	
	public void navigate(long peerId, String query, int sendId, int direction){
		// Only one request is outstanding at a time: a pending one is cancelled before any
		// navigation.
		if(requestId!=0){
			NetworkManager.getInstance().postCancelRequest(requestId, true);
			requestId=0;
		}
		long randomId=0;
		if(query==null || query.isEmpty()){
			if(items.isEmpty())return;
			// Direction 1 moves forward. Past the loaded end, the cursor is restored when hasMore
			// is true; otherwise the next page is requested after the last loaded message's id
			// with the previous query.
			if(direction==1){
				position++;
				if(position<items.size()){
					MessageItem current = items.get(position);
					EventBus.getInstance().postNotification(EventBus.SEARCH_RESULTS_LOADED, sendId, current.getId(), navFlags(), current.getDialogId(), position, totalCount);
					return;
				}else if(hasMore){
					position--;
					return;
				}else{
					query=lastQuery;
					MessageItem last = items.get(items.size()-1);
					randomId=last.getId();
				}
			}else if(direction==2){
				position--;
				if(position<0){
					position=0;
					return;
				}else{
					MessageItem current = items.get(position);
					EventBus.getInstance().postNotification(EventBus.SEARCH_RESULTS_LOADED, sendId, current.getId(), navFlags(), current.getDialogId(), position, totalCount);
					return;
				}
			}else{
				return;
			}
		}else{
			// A new query clears the old results at once and announces the start before the
			// request goes out.
			EventBus.getInstance().postNotification(EventBus.SEARCH_STARTED, sendId);
			this.hasMore=false;
			this.totalCount=0;
			items.clear();
			itemsById.clear();
		}
		SendMedia request = new SendMedia();
		request.flags=21;
		// A positive peer id is a user id cast to int; a negative one is a chat whose id is its
		// negation, so -42 becomes chat 42.
		if(peerId>0){
			ContactKey contactKey = new ContactKey();
			contactKey.userId=(int)peerId;
			request.peer = contactKey;
		}else{
			ChatPeer chatPeer = new ChatPeer();
			chatPeer.chatId=-peerId;
			request.peer = chatPeer;
		}
		request.text=query;
		request.randomId=randomId;
		request.media = new RequestFilter();
		// The sequence number captured by the callback is compared in onPageLoaded against
		// requestSeq, which a later navigate call will have incremented.
		final int seq = ++requestSeq;
		lastQuery=query;
		requestId = NetworkManager.getInstance().sendRequest(request, (response, error)->postPageLoaded(seq, request, sendId, response, error));
	}
		
}
