/*
 * Small standalone Android extensions. Two flow helpers absorb upstream failures. A countdown
 * produces its values on a background dispatcher but hands them to the main thread. ViewModels are
 * created through AndroidViewModelFactory in the caller's own ViewModelStore. Layout params are
 * chosen by the parent's type, dp and sp are converted, and a click listener disables its view for
 * a while. The functions share no state, and the only call-order rule is that the fragment
 * ViewModel helper needs an attached activity.
 */
package com.alderel.base.ext.util

import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider

import com.darket.dexun.wifi.iLILILliilLiiIlIlIILiLLliLLlLlllLlLlLIllL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach

//============================================================================================================

/**
 * 捕获异常 - 全捕获
 */
fun <T> Flow<T>.catchError(bloc: (Throwable) -> Unit): Flow<T> = catch {
    // catch sees only upstream exceptions: items emitted before the failure still pass through,
    // the block gets the throwable, and the flow then completes normally; a collector's own
    // exception is not caught.
    bloc(it)
}

//============================================================================================================

/**
 * 倒计时
 *
 * @param total 总数
 * @param onTick
 * @param onFinish
 * @param scope
 *
 * @return Job
 */
fun countDownCoroutines(
    total: Int,
    onTick: (Int) -> Unit,
    onFinish: () -> Unit,
    scope: CoroutineScope = GlobalScope
): Job {
    // Emits total down to 0, so total+1 ticks; with total 1, onTick gets 1 then 0 and then
    // onFinish runs, while a negative total gives no ticks and an immediate onFinish. The first
    // flowOn puts the loop and delays on Default; both callbacks sit above the second flowOn, so
    // they run on Main. onCompletion also fires if the returned Job is cancelled, and under
    // GlobalScope that Job is the only way to stop early.
    return flow {
        for (i in total downTo 0) {
            emit(i)
            // The delay follows the 0 tick too, so onFinish comes about a second later.
            delay(1000)
        }
    }
        .flowOn(Dispatchers.Default)
        .onCompletion { onFinish() }
        .onEach { onTick.invoke(it) }
        .flowOn(Dispatchers.Main)
        .launchIn(scope)
}

//============================================================================================================

/**
 * 注意：androidx需要使用["by", "viewModels()", "activityViewModels()"]创建的自定义Android ViewModel
 *
 * @return ViewModel
 */
@Throws(Exception::class)
fun <T : AndroidViewModel> Fragment.createAndroidVM(name: Class<T>) =
    when (val act = this.activity) {
        // Without an activity there is no Application for the factory, so a fragment that was
        // never added throws here.
        null -> {
            throw Exception(
                iLILILliilLiiIlIlIILiLLliLLlLlllLlLlLIllL.IIIlLILiIlIiiIlIlLiLIIIILLiIlIllllLIiLiiI(byteArrayOf(), byteArrayOf())
            )
        }
        else -> {
            // Uses the fragment's own store, so the instance differs from the activity's, and
            // repeated calls return the same stored one.
            ViewModelProvider(
                this.viewModelStore, ViewModelProvider.AndroidViewModelFactory.getInstance(
                    act.application
                )
            )[name]
        }
    }

/**
 * 自动生成LayoutParams
 *
 * @param width
 * @param height
 * @param func 这个方法给开发者留了一个扩展入口，会优先判断view的parent的类型是不是已经决定好的几种类型，如果都不是的话就会走到func代码块中
 * 	       	如果没有定义func，且以及准备好的几种类型都无法匹配这个view parent的类型，那就只能返回null
 * @return LayoutParams?
 */
fun View.generateLayoutParams(
    width: Int,
    height: Int,
    func: ((Int, Int) -> ViewGroup.LayoutParams)? = null
): ViewGroup.LayoutParams? =
    when (this.parent) {
        is LinearLayout ->
            LinearLayout.LayoutParams(width, height)
        is RelativeLayout ->
            RelativeLayout.LayoutParams(width, height)
        is FrameLayout ->
            FrameLayout.LayoutParams(width, height)
        is ConstraintLayout ->
            ConstraintLayout.LayoutParams(width, height)
        is ViewGroup ->
            func?.invoke(width, height) ?: ViewGroup.LayoutParams(width, height)
        else ->
            func?.invoke(width, height)
    }

//============================================================================================================

/**
 * 尺寸单位扩展
 */
val Float.dp get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this, Resources.getSystem().displayMetrics)
/**
 * Truncates through toInt: at density 2, 10.dp is 20, but at density 1.5, 1.dp gives 1.5 and
 * becomes 1. The metrics are the system's, not a context's.
 */
val Int.dp get() = toFloat().dp.toInt()
/**
 * sp also applies the font scale: at density 2 and scale 1.2, 7.5f.sp is 18.
 */
val Float.sp get() = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this, Resources.getSystem().displayMetrics)
val Int.sp get() = toFloat().sp.toInt()

//============================================================================================================

/**
 * 捕获异常 - 简洁等待
 */
suspend fun <T> Flow<T>.next(bloc: suspend (T) -> Unit) {
    // The empty catch swallows upstream failures, so collection just stops and next returns
    // normally; exceptions from bloc still propagate.
    this.catch {
    }.collect {
        bloc(it)
    }
}

//============================================================================================================

/**
 * 防抖监听器
 */
fun View.setThrottleListener(delayMillis: Long = 1000L, onClick: () -> Unit) {
    setOnClickListener(
        object : View.OnClickListener {
            override fun onClick(v: View?) {
                // 点击后暂时禁止再次点击，延时后恢复
                this@setThrottleListener.isClickable = false
                // The view is already unclickable while onClick runs, so taps are ignored until
                // the posted runnable restores it; with delayMillis 500, a tap 100 ms later does
                // nothing.
                onClick()
                this@setThrottleListener.postDelayed({
                    this@setThrottleListener.isClickable = true
                }, delayMillis)
            }
        }
    )
}

//============================================================================================================

/**
 * 针对无需配置AndroidViewModel，而且又想用KTX扩展的,例如：
 *      val vm: MainVM by viewModels() [本库幕后实现]
 *      val vm = createAndroidVM(MainVM::class.java) [本库扩展]
 */
fun <T : AndroidViewModel> AppCompatActivity.createAndroidVM(name: Class<T>) = ViewModelProvider(
    this.viewModelStore,
    ViewModelProvider.AndroidViewModelFactory.getInstance(this.application)
)[name]

//============================================================================================================
