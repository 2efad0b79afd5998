/*
 * Runs a set of small helpers under Robolectric, one test each: a single-assignment future, empty,
 * lazy and read-only iterators, a back-callback registrar, an action-bar animation listener, and
 * some wrappers. Each test builds the helper around a real or hand-made collaborator, such as a
 * thread, a recording dispatcher or a themed context. It then asserts on what that collaborator
 * saw or holds afterwards. The tests share no state.
 */
package unnamed;

import static org.junit.Assert.*;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import androidx.appcompat.widget.ActionBarContextView;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JavaPiecesTest {
    @Test
    public void valueFutureFirstWinsAndReleasesWaiter() throws Exception {
        ValueFuture f = new ValueFuture();
        // The "unset" marker tells a waiter that never returned apart from one that received null.
        Object[] got = {"unset"};
        Thread t = new Thread(() -> {
            try { got[0] = f.get(); } catch (InterruptedException e) { }
        });
        t.start();
        while (t.getState() != Thread.State.WAITING) Thread.sleep(1);
        assertNull(f.value);
        // Null counts as a completion: it wins, the later "late" is refused, and the waiter
        // receives null.
        assertTrue(f.completeWith(null));
        assertFalse(f.completeWith("late"));
        // If the waiter is never released, the join times out after 5 s and got[0] is still
        // "unset", so the next assertion fails instead of the test hanging.
        t.join(5000);
        assertNull(got[0]);
        ValueFuture g = new ValueFuture();
        g.completeWith("a");
        assertFalse(g.completeWith("b"));
        assertEquals("a", g.get());
    }

    @Test
    public void iteratorsEmptyLazyReadOnly() {
        EmptyIterator e = new EmptyIterator();
        assertFalse(e.hasNext());
        // On the empty iterator, next gives null rather than throwing NoSuchElementException.
        assertNull(e.next());
        List<Object> mapped = new ArrayList<>();
        ElementMapper m = x -> { mapped.add(x); return (Integer) x * 10; };
        MappingIterator it = new MappingIterator(new MappingSource(() -> List.of(1, 2).iterator(), m));
        assertTrue(it.hasNext());
        // hasNext must not call the mapper; the mapper runs only inside next, once per element
        // taken.
        assertTrue(mapped.isEmpty());
        assertEquals(10, it.next());
        assertEquals(List.of(1), mapped);
        assertThrows(UnsupportedOperationException.class, it::remove);
        ItemCollection items = new ItemCollection(null);
        items.items.add("a");
        // The iterator reads the live list rather than a snapshot, so adding "b" after creating it
        // makes the next call fail fast.
        Iterator live = items.iterator();
        items.items.add("b");
        assertThrows(ConcurrentModificationException.class, live::next);
    }

    @Test
    public void backHandlerRegistersOnceAndUnregisters() {
        List<Object> reg = new ArrayList<>();
        PredictiveBackHandler h = new PredictiveBackHandler(new OnBackInvokedDispatcher() {
            public void registerOnBackInvokedCallback(int p, OnBackInvokedCallback c) { reg.add(c); }
            public void unregisterOnBackInvokedCallback(OnBackInvokedCallback c) { reg.remove(c); }
        }, 0);
        h.setEnabled(true);
        // A second enable is a no-op, so the dispatcher holds the callback once.
        h.setEnabled(true);
        assertEquals(List.of(h.callback), reg);
        h.setEnabled(false);
        assertTrue(reg.isEmpty());
    }

    @Test
    public void contextViewEndSetsVisibilityCancelKeeps() {
        ActionBarContextView v = new ActionBarContextView(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat));
        // Starting from GONE shows that VISIBLE after onAnimationStart was set by the listener.
        v.setVisibility(View.GONE);
        ContextViewAnimListener l = new ContextViewAnimListener(v);
        l.visibility = View.INVISIBLE;
        l.onAnimationStart();
        assertEquals(View.VISIBLE, v.getVisibility());
        l.onAnimationEnd();
        assertEquals(View.INVISIBLE, v.getVisibility());
        l.onAnimationStart();
        // After a cancel, the end leaves the view visible instead of applying the stored
        // INVISIBLE.
        l.onAnimationCancel();
        l.onAnimationEnd();
        assertEquals(View.VISIBLE, v.getVisibility());
    }

    @Test
    public void closerAndTimeOffset() throws Exception {
        boolean[] closed = {false};
        new ResourceCloser(new ResourceHolder(new StreamResource(() -> closed[0] = true))).close();
        assertTrue(closed[0]);
        TimeOffsetWrapper w = new TimeOffsetWrapper(() -> 42L);
        Duration d = new Duration() { };
        // A finite duration is wrapped with the offset negated, so 42 becomes -42, and the same
        // duration object is kept.
        ScaledDuration s = (ScaledDuration) w.negateOffset(d);
        assertEquals(-42L, s.offset);
        assertSame(d, s.duration);
        Duration inf = new InfiniteDuration();
        // An InfiniteDuration comes back unchanged, not wrapped.
        assertSame(inf, w.negateOffset(inf));
        ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat);
        assertSame(themed, new DialogParams(themed).inflater.getContext());
        assertTrue(new NestedScrollHelper(new androidx.core.widget.NestedScrollView(themed)).scrollHelper instanceof ModernScrollHelper);
    }
}
