package animation;

public class AnimatedDrawableTarget extends j1.c_2<AnimatedDrawable> {

    public AnimatedDrawableTarget(AnimatedDrawable view) {
        super(view);
    }

    @Override
    public int a() {
        return a.getSize();
    }

    @Override
    public void c() {
        // Stopped before recycle, so recycling never happens on a running animation.
        a.stop();
        a.recycle();
    }

    @Override
    public void b() {
        // Only the current frame bitmap is prepared.
        a.getFrameBitmap().prepareToDraw();
    }

    @Override
    public Class<AnimatedDrawable> d() {
        return AnimatedDrawable.class;
    }
}
