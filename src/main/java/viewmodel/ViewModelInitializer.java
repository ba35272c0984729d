package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function1;

public final class ViewModelInitializer<T extends ViewModel> {
  private final Class<T> viewModelClass;

  /**
   * The block that creates the ViewModel.
   */
  private final Function1<CreationExtras, T> initializer;

  /**
   * Creates a new {@link ViewModelInitializer}.
   *
   * @param clazz Class to be initialized.
   * @param initializer Block that knows how to initialize the class.
   */
  public ViewModelInitializer(Class<T> clazz, Function1<? super CreationExtras, ? extends T> initializer) {
    // ViewModelFactory compares this class with equals when picking an initializer.
    this.viewModelClass = clazz;
    // The unchecked cast holds because the block accepts any CreationExtras and returns a subtype
    // of T.
    this.initializer = (Function1<CreationExtras, T>) initializer;
  }

  public final Class<T> getViewModelClass() {
    return viewModelClass;
  }

  public final Function1<CreationExtras, T> getInitializer() {
    return initializer;
  }
  }
