package com.evrivel.mobile.eossdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class EOSOverlayLoadingBar extends View
{
  /**
   * Speed in pixels per second; the left edge moves 1.5 times faster.
   */
  private static final float GLoadingBarAnimationRate = 612f;
  private static final float GLoadingBarLeftCatchupRate = 1.5f;
  private long LastRenderMs = 0;
  private final RectF ViewRect = new RectF();
  private float BarLeft = 0;
  private float BarRight = 0;
  private final Paint BarPaint = new Paint();

  //
  // @brief Construct the loading bar hidden.
  //
  public EOSOverlayLoadingBar(Context context, ViewGroup parent)
  {
    super(context);

    BarPaint.setARGB(255, 0, 140, 255);

    DisplayMetrics Metrics = context.getResources().getDisplayMetrics();
    final float Density = Metrics.density;

    //
    // Attach as a 4dp high bar across the full width of the parent.
    //
    parent.addView(this, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, (int) Math.ceil(4.0f * Density)));

    // Start hidden.
    hideLoadingBar();

    // Request an initial draw.
    invalidate();
  }

  public void destroy()
  {
    if (this.getParent() != null)
    {
      ((ViewGroup)this.getParent()).removeView(this);
    }
  }

  @Override
  public void onSizeChanged(int Width, int Height, int OldWidth, int OldHeight)
  {
    // Track the new bounds and restart the animation.
    ViewRect.set(0.0f, 0.0f, Width, Height);
    this.resetProgress();
  }

  @Override
  public void draw(Canvas canvas)
  {
    super.draw(canvas);

    long NowMs = SystemClock.uptimeMillis();
    long DeltaTimeMs = NowMs - LastRenderMs;
    LastRenderMs = NowMs;
    // Example: a 16 ms frame gives 0.016 s, which moves the right edge about 9.8 px.
    final float DeltaTimeFraction = (DeltaTimeMs / 1000.0f);

    // Update our loading bar offsets.
    this.updateProgress(DeltaTimeFraction);

    // Render the progress bar with the current position.
    canvas.drawRect(BarLeft, 0, BarRight, ViewRect.height(), BarPaint);

    // Keep the loading bar animating.
    invalidate();
  }

  public void showLoadingBar()
  {
    this.resetProgress();
    setVisibility(VISIBLE);
  }

  public void hideLoadingBar()
  {
    setVisibility(GONE);
  }

  private void resetProgress()
  {
    // Resetting the timestamp keeps the first frame after a show or resize from applying a large
    // time step.
    LastRenderMs = SystemClock.uptimeMillis();
    BarLeft = 0;
    BarRight = 0;
  }

  private void updateProgress(float DeltaTimeSeconds)
  {
    // In the first phase the right edge grows to half the width and the left edge only takes up
    // any overshoot. After that both edges advance, and the faster left edge closes the bar.
    // Example: width 1080 reaches 540 after about 0.88 s.
    if (BarRight < ViewRect.width() / 2)
    {
      BarRight += GLoadingBarAnimationRate * DeltaTimeSeconds;
      if (BarRight > ViewRect.width() / 2)
      {
        BarLeft += (BarRight - (ViewRect.width() / 2)) * GLoadingBarLeftCatchupRate;
      }
    }
    else
    {
      // Accelerate the left bar to make it pool into the gaps.
      BarRight = Math.min(ViewRect.width(), BarRight + GLoadingBarAnimationRate * DeltaTimeSeconds);
      BarLeft = Math.min(ViewRect.width(), BarLeft + GLoadingBarAnimationRate * DeltaTimeSeconds * GLoadingBarLeftCatchupRate);
      // The left edge is clamped to the width, so a 0.5 px tolerance catches its arrival despite
      // float error and restarts the cycle.
      if (BarLeft >= ViewRect.width() - 0.5)
      {
        BarLeft = 0f;
        BarRight = 0f;
      }
    }
  }
}
