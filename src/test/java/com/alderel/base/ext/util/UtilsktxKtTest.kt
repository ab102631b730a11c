/*
 * Robolectric tests that check concrete results of each extension. Each test instance lazily
 * builds its own AppCompatActivity. The tests drive the main looper through its shadow, so posted
 * and delayed work runs only when they idle it.
 */
package com.alderel.base.ext.util

import android.app.Application
import android.os.Looper.getMainLooper
import android.os.Looper.myLooper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.*
import androidx.appcompat.R
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UtilsktxKtTest {
    /**
     * Has the single Application constructor that AndroidViewModelFactory needs.
     */
    class VM(app: Application) : AndroidViewModel(app)

    private val main get() = shadowOf(getMainLooper())
    private val activity by lazy {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        /**
         * AppCompatActivity requires an AppCompat theme, so it is set before setup runs onCreate.
         */
        controller.get().setTheme(R.style.Theme_AppCompat)
        controller.setup().get()
    }

    // NewInstanceFactory can't make a VM: this finds the one that the owner's store holds.
    private fun stored(owner: ViewModelStoreOwner) =
        ViewModelProvider(owner, ViewModelProvider.NewInstanceFactory())[VM::class.java]

    @Test
    fun catchError() = runBlocking {
        val error = IllegalStateException()
        var caught: Throwable? = null
        // Items 1 and 2 arrive, then the error reaches the block and toList ends normally.
        assertEquals(listOf(1, 2), flow { emit(1); emit(2); throw error }.catchError { caught = it }.toList())
        assertSame(error, caught)
        assertEquals(listOf(3), flowOf(3).catchError { fail() }.toList())
    }

    @Test
    fun next() = runBlocking {
        val got = mutableListOf<Int>()
        flow { emit(1); emit(2); throw IllegalStateException() }.next { got += it }
        assertEquals(listOf(1, 2), got)
    }

    @Test
    fun countDown() {
        val events = mutableListOf<Any>()
        // With total 1 the ticks are 1 and 0, each recording whether it ran on the main looper.
        countDownCoroutines(1, { events += it to (myLooper() == getMainLooper()) }, { events += "finish" })
        // The countdown delays in real time on Default, about two seconds here; this waits roughly
        // five, idling the main looper so work posted to Main runs.
        repeat(500) { main.idle(); Thread.sleep(10) }
        assertEquals(listOf(1 to true, 0 to true, "finish"), events)
    }

    @Test
    fun activityCreateAndroidVM() {
        val vm = activity.createAndroidVM(VM::class.java)
        assertSame(vm, activity.createAndroidVM(VM::class.java))
        // stored only finds an existing VM, so this proves it is held in the activity's store.
        assertSame(vm, stored(activity))
    }

    @Test
    fun fragmentCreateAndroidVM() {
        val fragment = Fragment()
        activity.supportFragmentManager.beginTransaction().add(fragment, "f").commitNow()
        assertNotSame(activity.createAndroidVM(VM::class.java), fragment.createAndroidVM(VM::class.java))
        assertSame(fragment.createAndroidVM(VM::class.java), stored(fragment))
        // A fragment never added has no activity and must throw.
        assertThrows(Exception::class.java) { Fragment().createAndroidVM(VM::class.java) }
    }

    @Test
    fun generateLayoutParams() {
        // GridLayout has no branch of its own, so it reaches the ViewGroup branch and must yield
        // exactly ViewGroup.LayoutParams.
        mapOf(
            LinearLayout(activity) to LinearLayout.LayoutParams::class.java,
            RelativeLayout(activity) to RelativeLayout.LayoutParams::class.java,
            FrameLayout(activity) to FrameLayout.LayoutParams::class.java,
            ConstraintLayout(activity) to ConstraintLayout.LayoutParams::class.java,
            GridLayout(activity) to ViewGroup.LayoutParams::class.java
        ).forEach { (parent, type) ->
            val params = View(activity).also { parent.addView(it) }.generateLayoutParams(3, 4)!!
            assertEquals(listOf(type, 3, 4), listOf(params.javaClass, params.width, params.height))
        }
        assertNull(View(activity).generateLayoutParams(3, 4))
        val factory = { w: Int, h: Int -> ViewGroup.LayoutParams(w, w + h) }
        // The factory makes height w + h, 3 + 4 = 7, proving it served a parentless view.
        assertEquals(7, View(activity).generateLayoutParams(3, 4, factory)!!.height)
        val grid = GridLayout(activity).apply { addView(View(activity)) }
        // The factory also wins over the default for an unmatched ViewGroup parent.
        assertEquals(7, grid.getChildAt(0).generateLayoutParams(3, 4, factory)!!.height)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun units() {
        // xhdpi means density 2, so 10 becomes 20 for both units at font scale 1.
        assertEquals(listOf(20, 20), listOf(10.dp, 10.sp))
        RuntimeEnvironment.setFontScale(1.2f)
        // 7.5 × 2 = 15 for dp; only sp takes the font scale, 7.5 × 2 × 1.2 = 18.
        assertEquals(listOf(15f, 18f), listOf(7.5f.dp, 7.5f.sp))
    }

    @Test
    fun throttleListener() {
        val button = Button(activity).also { activity.setContentView(it) }
        var clicks = 0
        button.setThrottleListener(500) { clicks++ }
        fun tap() {
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
                .forEach { button.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }
            // A view posts its click on ACTION_UP, so the looper must run for the listener to
            // fire.
            main.idle()
        }
        tap()
        // Taps while the view is still unclickable, which must be ignored.
        tap()
        assertEquals(1, clicks)
        // Advances the looper clock by the delay so the posted restore runs.
        main.idleFor(Duration.ofMillis(500))
        tap()
        assertEquals(2, clicks)
    }
}
