/*
 * Runnable that stores the arguments of one MessageSender.onDeferredLoad call so that call can run
 * later on whichever thread or queue runs it. run passes every stored field through unchanged, and
 * all the fields are final, so the values are fixed when the object is built.
 */
package app.session;

import protocol.Message;

import java.util.ArrayList;

public final class  DeferredLoad
implements Runnable{
	
	public final MessageSender owner;
	public final long key;
	public final Message first;
	public final ArrayList items;
	public final Message second;
	public final long stamp;
	
	public DeferredLoad(MessageSender owner, long key, Message first, ArrayList items, Message second, long stamp){
		this.owner=owner;
		this.key=key;
		this.first=first;
		this.items=items;
		this.second=second;
		this.stamp=stamp;
	}
	
	@Override
	public final void run(){
		MessageSender.onDeferredLoad(owner, key, first, items, second, stamp);
	}
	
}
