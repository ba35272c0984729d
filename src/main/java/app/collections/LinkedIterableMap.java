/*
 * Keeps entries in a doubly linked list in insertion order, with a linear-search find that
 * subclasses can override. Each iterator handed out is registered in a weak-keyed map, and remove
 * notifies those iterators before unlinking the node so they can step past it. equals compares two
 * maps entry by entry in order, while hashCode sums entry hashes, so order matters for equality
 * but not for the hash.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {

	Node<K, V> head;
	private Node<K, V> tail;
	/**
	 * Weak keys let iterators that are no longer referenced drop out without unregistering; only
	 * the keys are read.
	 */
	private WeakHashMap<RemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();
	private int size = 0;

	public Map.Entry<K, V> eldest() {
		return head;
	}

	public Map.Entry<K, V> newest() {
		return tail;
	}

	/**
	 * Walks from head comparing keys with equals, so lookups cost linear time; returns null when
	 * no key matches.
	 */
	protected Node<K, V> find(K k) {
		Node node = head;
		while (node != null && !node.key.equals(k)) {
			node = node.next;
		}
		return node;
	}

	public CursorIterator cursorIterator() {
		CursorIterator iterator = new CursorIterator();
		iterators.put(iterator, false);
		return iterator;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof LinkedIterableMap)) {
			return false;
		}
		LinkedIterableMap map = (LinkedIterableMap) obj;
		if (size() != map.size()) {
			return false;
		}
		Iterator<Map.Entry<K, V>> iterator1 = iterator();
		Iterator iterator2 = map.iterator();
		while (iterator1.hasNext() && iterator2.hasNext()) {
			Map.Entry next1 = iterator1.next();
			Object next2 = iterator2.next();
			if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2))) {
				return false;
			}
		}
		// Sizes already matched, so this only catches one iterator outrunning the other.
		if (iterator1.hasNext() || iterator2.hasNext()) {
			return false;
		}
		return true;
	}

	/**
	 * Appends at the tail without checking for an existing key, so putIfAbsent calls find first;
	 * when the list is empty (tail is null), the new node becomes both head and tail.
	 */
	protected Node<K, V> addNode(K k, V v) {
		Node<K, V> newNode = new Node<>(k, v);
		size++;
		if (tail == null) {
			head = newNode;
		} else {
			tail.next = newNode;
			newNode.prev = tail;
		}
		tail = newNode;
		return newNode;
	}

	/**
	 * An existing value is returned and left unchanged; null is returned after a new entry is
	 * appended.
	 */
	public V putIfAbsent(K k, V v) {
		Node<K, V> node = find(k);
		if (node != null) {
			return node.value;
		}
		addNode(k, v);
		return null;
	}

	@Override
	public int hashCode() {
		int result = 0;
		for (Map.Entry<K, V> entry : this) {
			result += entry.hashCode();
		}
		return result;
	}

	@Override
	public Iterator<Map.Entry<K, V>> iterator() {
		// Head and tail are captured now, so iteration stops at the current tail and entries
		// appended later are not visited.
		AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
		iterators.put(iterator, false);
		return iterator;
	}

	public Iterator<Map.Entry<K, V>> descendingIterator() {
		DescendingIterator<K, V> iterator = new DescendingIterator<>(tail, head);
		iterators.put(iterator, false);
		return iterator;
	}

	public V remove(K k) {
		Node<K, V> toRemove = find(k);
		if (toRemove == null) {
			return null;
		}
		size--;
		// Listeners run before the node's links change, because they step over it using its prev
		// and next pointers.
		if (!iterators.isEmpty()) {
			for (RemovalListener listener : iterators.keySet()) {
				listener.onNodeRemoved(toRemove);
			}
		}
		if (toRemove.prev != null) {
			toRemove.prev.next = toRemove.next;
		} else {
			head = toRemove.next;
		}

		if (toRemove.next != null) {
			toRemove.next.prev = toRemove.prev;
		} else {
			tail = toRemove.prev;
		}

		// Detaching the node keeps it from pointing into the live list; listeners have already
		// moved off it above.
		toRemove.next = null;
		toRemove.prev = null;
		return toRemove.value;
	}

	public int size() {
		return size;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		Iterator<Map.Entry<K, V>> iterator = iterator();
		while (iterator.hasNext()) {
			sb.append(iterator.next().toString());
			if (iterator.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	interface RemovalListener<K, V> {
		void onNodeRemoved(Node<K, V> node);
	}

	/**
	 * Steps along next pointers; previousNode goes back toward the start, which onNodeRemoved uses
	 * to pull the end in.
	 */
	static class AscendingIterator<K, V> extends BaseIterator<K, V> {

		AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {

			super(start, expectedEnd);
		}

		@Override
		Node<K, V> previousNode(Node<K, V> node) {

			return node.prev;
		}

		@Override
		Node<K, V> nextNode(Node<K, V> node) {

			return node.next;
		}
	}

	private static class DescendingIterator<K, V> extends BaseIterator<K, V> {

		DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {

			super(start, expectedEnd);
		}

		@Override
		Node<K, V> previousNode(Node<K, V> node) {

			return node.next;
		}

		@Override
		Node<K, V> nextNode(Node<K, V> node) {

			return node.prev;
		}
	}

	/**
	 * next is the entry the next call returns and end is the last entry to visit; subclasses
	 * supply the direction.
	 */
	private abstract static class BaseIterator<K, V> implements Iterator<Map.Entry<K, V>>, RemovalListener<K, V> {
		Node<K, V> end;
		Node<K, V> next;

		BaseIterator(Node<K, V> start, Node<K, V> end) {
			this.end = end;
			this.next = start;
		}

		private Node<K, V> advance() {
			// Ends iteration once the end entry has been handed out, or when a removal cleared
			// end.
			if (next == end || end == null) {
				return null;
			}
			return nextNode(next);
		}

		/**
		 * Example with A, B, C, next at B and end at C: removing B advances next to C, and
		 * removing C instead pulls end back to B. Removing a node that is both next and end clears
		 * both, which ends iteration.
		 */
		@Override
		public void onNodeRemoved(Node<K, V> node) {
			if (end == node && node == next) {
				end = null;
				next = null;
			}
			if (end == node) {
				end = previousNode(end);
			}
			if (next == node) {
				next = advance();
			}
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		abstract Node<K, V> previousNode(Node<K, V> node);

		@Override
		public Map.Entry<K, V> next() {
			Node<K, V> result = next;
			next = advance();
			return result;
		}

		abstract Node<K, V> nextNode(Node<K, V> node);

	}

	/**
	 * Reads the live list rather than fixed bounds, so entries appended later are visited; cursor
	 * is the last entry returned, and beforeStart means none has been returned yet.
	 */
	private class CursorIterator
		implements Iterator<Map.Entry<K, V>>, RemovalListener<K, V> {
		private Node<K, V> cursor;
		private boolean beforeStart = true;

		@Override
		public void onNodeRemoved(Node<K, V> node) {
			// Backing up to prev makes the next call return the removed node's successor; with no
			// prev, it restarts from the current head.
			if (node == cursor) {
				cursor = cursor.prev;
				beforeStart = cursor == null;
			}
		}

		@Override
		public boolean hasNext() {
			if (beforeStart) {
				return head != null;
			}
			return cursor != null && cursor.next != null;
		}

		@Override
		public Map.Entry<K, V> next() {
			if (beforeStart) {
				beforeStart = false;
				cursor = head;
			} else {
				cursor = (cursor != null) ? cursor.next : null;
			}
			return cursor;
		}
	}

	/**
	 * Key and value are fixed after construction; both are dereferenced in equals and hashCode, so
	 * they are assumed non-null.
	 */
	static class Node<K, V> implements Map.Entry<K, V> {
		final K key;
		final V value;
		Node<K, V> next;
		Node<K, V> prev;

		Node(K key, V value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof Node)) {
				return false;
			}
			Node node = (Node) obj;
			return key.equals(node.key) && value.equals(node.value);
		}

		@Override
		public K getKey() {
			return key;
		}

		@Override
		public V getValue() {
			return value;
		}

		@Override
		public int hashCode() {
			return key.hashCode() ^ value.hashCode();
		}

		@Override
		public V setValue(V v) {
			throw new UnsupportedOperationException("An entry modification is not supported");
		}

		@Override
		public String toString() {
			return key + "=" + value;
		}
	}
}
