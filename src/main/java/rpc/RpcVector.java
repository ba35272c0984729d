/*
 * Ordered list of items that is also an RPC object, so it can be the parsed result of a request.
 * Every List operation goes straight to an internal ArrayList. readItems fills the list from a
 * stream using a caller-supplied function that decodes one item at a time.
 */
package rpc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Function;

import transport.DataStream;

public class RpcVector<T> extends RpcObject implements List<T> {

    /**
     * Holds all elements, so nulls, duplicates, ordering and index exceptions all follow
     * ArrayList's behaviour.
     */
    private ArrayList<T> objects = new ArrayList<>();

    @Override
    public void add(int index, T item) {
        objects.add(index, item);
    }

    @Override
    public boolean add(T item) {
        return objects.add(item);
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> collection) {
        return objects.addAll(index, collection);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        return objects.addAll(collection);
    }

    @Override
    public void clear() {
        objects.clear();
    }

    @Override
    public boolean contains(Object item) {
        return objects.contains(item);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return objects.containsAll(collection);
    }

    @Override
    public T get(int index) {
        return objects.get(index);
    }

    @Override
    public int indexOf(Object item) {
        return objects.indexOf(item);
    }

    @Override
    public boolean isEmpty() {
        return objects.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return objects.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return objects.lastIndexOf(object);
    }

    @Override
    public ListIterator<T> listIterator() {
        return objects.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        return objects.listIterator(index);
    }

    @Override
    public T remove(int index) {
        return objects.remove(index);
    }

    @Override
    public boolean remove(Object object) {
        return objects.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return objects.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return objects.retainAll(collection);
    }

    @Override
    public int getClassId() {
        return 0x5ab5e19b;
    }

    @Override
    public T set(int index, T item) {
        return objects.set(index, item);
    }

    @Override
    public int size() {
        return objects.size();
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        // Returns a view backed by the internal list, so changes made through it show up in this
        // vector.
        return objects.subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray() {
        return objects.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return objects.toArray(array);
    }

    @Override
    public String toString() {
        // Shows only the class id in decimal, never the elements or the size.
        return "vector#" + getClassId();
    }

    /**
     * Takes the first int read as the item count and then calls consumer that many times on the
     * same stream. Any class id must be consumed beforehand. A count of 0 or less adds nothing.
     */
    public void readItems(DataStream stream, boolean exception, java.util.function.Function<DataStream, T> consumer) {
        int count = stream.readInt(exception);
        for (int i = 0; i < count; i++) {
            // Appends to whatever the vector already holds, because nothing clears it first.
            add(consumer.apply(stream));
        }
    }

}
