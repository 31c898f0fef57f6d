/*
 * Routes JavaScript evaluation requests for one overlay through whichever of two evaluators is
 * active. The deferred one, active from construction, queues each request. The forwarded one runs
 * it on the web view and, when a result is wanted, reports the output with the overlay's instance
 * and browser ids. Forward does not drain the queue by itself; callers run EvaluatePending on the
 * forwarded evaluator to replay queued requests in arrival order and then clear them.
 */
package com.evrivel.mobile.eossdk;

import java.util.ArrayList;

//
// @brief Encapsulates the javascript evaluation flow.
//
public class EOSOverlayEvaluatorJS
{
  /**
   * Shared by both evaluators: filled while deferred, then replayed and emptied by the forwarded
   * EvaluatePending.
   */
  private final ArrayList<EOSOverlayQueuedEvaluateJavascript> DeferredEvaluateJSSource = new ArrayList<>();

  private final IEvaluatorJS DeferredEvaluator = new IEvaluatorJS()
  {
    @Override
    public boolean EvaluateJS(long RequestId, boolean bWantsResult, String Javascript)
    {
      // ArrayList.add returns true, so queuing always reports success.
      return DeferredEvaluateJSSource.add(new EOSOverlayQueuedEvaluateJavascript(RequestId, bWantsResult, Javascript));
    }
  };

  private final IEvaluatorJS ForwardedEvaluator = new IEvaluatorJS()
  {
    @Override
    public boolean EvaluateJS(long RequestId, boolean bWantsResult, String Javascript)
    {
      WebView.evaluateJavascript(Javascript, (String EvalOutput) ->
      {
        EOSLog.OverlayInternal.VeryVerbose(OverlayId + " EOSOverlayBrowser.EvaluateJS (Completed), RequestId: " + RequestId + ", bWantsResult: " + bWantsResult + ", EvalOutput: " + EOSLog.Redact(EvalOutput));
        if (bWantsResult)
        {
          EOSOverlay.OnEvaluateJavascriptResult(OverlayId.InstanceId, OverlayId.BrowserId, RequestId, EvalOutput);
        }
      });

      // WebView.evaluateJavascript() only returns void so we will never return false, but
      // keep consistent with the deferred handler.
      return true;
    }

    @Override
    public void EvaluatePending()
    {
      // Calls this evaluator's own EvaluateJS, so each queued script runs at once instead of being
      // queued again.
      for (EOSOverlayQueuedEvaluateJavascript Javascript : DeferredEvaluateJSSource)
      {
        this.EvaluateJS(Javascript.RequestId, Javascript.bWantsResult, Javascript.Source);
      }

      DeferredEvaluateJSSource.clear();
    }
  };

  /**
   * Starts deferred so scripts sent before Forward are kept rather than run.
   */
  private IEvaluatorJS ActiveEvaluator = DeferredEvaluator;
  private final EOSOverlayWebView WebView;
  private final EOSOverlayId OverlayId;

  public EOSOverlayEvaluatorJS(EOSOverlayWebView TargetWebView, EOSOverlayId TargetOverlayId)
  {
    WebView = TargetWebView;
    OverlayId = TargetOverlayId;
  }

  public IEvaluatorJS Get()
  {
    return ActiveEvaluator;
  }

  public boolean IsDeferred()
  {
    return ActiveEvaluator == DeferredEvaluator;
  }

  public boolean IsForwarded()
  {
    return ActiveEvaluator == ForwardedEvaluator;
  }

  public IEvaluatorJS Defer()
  {
    ActiveEvaluator = DeferredEvaluator;
    return ActiveEvaluator;
  }

  public IEvaluatorJS Forward()
  {
    ActiveEvaluator = ForwardedEvaluator;
    return ActiveEvaluator;
  }

  //
  // Interface to abstract evaluating javascript, and deferring that evaluation.
  //
  public interface IEvaluatorJS
  {
    boolean EvaluateJS(long RequestId, boolean bWantsResult, String Javascript);

    /**
     * The deferred evaluator keeps this no-op, so calling EvaluatePending while deferred leaves
     * the queue as it is.
     */
    default public void EvaluatePending()
    {
    }
  }
}
