package viewmodel;

import androidx.lifecycle.viewmodel.CreationExtras;

public final class MutableCreationExtras extends CreationExtras {
  /**
   * Initialize a new {@link MutableCreationExtras} with the provided {@link CreationExtras}.
   *
   * @param initialExtras Content of this will be added to the new instance.
   */
  public MutableCreationExtras(CreationExtras initialExtras) {
    // Entries are copied once, so later changes to initialExtras do not show up here.
    getMap$lifecycle_viewmodel_release().putAll(initialExtras.getMap$lifecycle_viewmodel_release());
  }

  /**
   * Initialize a new empty {@link MutableCreationExtras}.
   */
  public MutableCreationExtras() {
      this(CreationExtras.Empty.INSTANCE);
  }

  /**
   * Inserts content into this instance of {@link CreationExtras}.
   *
   * @param key   Key associated to the content.
   * @param value Data to be added.
   */
    public final <T> void set(CreationExtras.Key<T> key, T value) {
        // A value already stored under the same key is replaced.
        this.getMap$lifecycle_viewmodel_release().put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(CreationExtras.Key<T> key) {
        return (T) getMap$lifecycle_viewmodel_release().get(key);
    }
}
