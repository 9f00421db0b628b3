/*
 * Builds concrete ads from a type string and defines two ad kinds that show can launch: an
 * MRAID/HTML ad drawn in a web container and a VAST video ad drawn in a video player. Both
 * implement AdMarker, which show requires. renderFullscreen takes the hosting activity as its
 * context, sets the ad's view as that activity's content and wires listeners. The HTML ad reports
 * size and exposure events to its web content and turns the back key on once the close button
 * appears. The video ad finishes the activity on completion, skip or error.
 */
package io.display.sdk.ads;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import io.display.sdk.DioActivity;
import io.display.sdk.DioGenericActivity;
import io.display.sdk.SdkCore;
import io.display.sdk.ads.components.AdSessionManager;
import io.display.sdk.ads.components.VideoPlayer;
import io.display.sdk.ads.components.WebViewContainer;
import io.display.sdk.ads.video.AdMarker;
import io.display.sdk.ads.video.HtmlAdBase;
import io.display.sdk.ads.video.VideoAd;
import io.display.sdk.exceptions.AdViewException;
import io.display.sdk.exceptions.DioSdkInternalException;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdFactory
{
	/**
	 * Returns null when SdkCore has no context, when the device lacks WebView support, or when the
	 * type matches none of the cases below. The three HTML-style tags all produce an MraidHtmlAd
	 * recorded as type "html", so later code cannot tell them apart by type.
	 */
	static AbstractAd createAd(String type, String data, JSONObject config, JSONObject trackingEvents)
	{
		Context context = SdkCore.getInstance().getContext();
		if (context == null)
		{
			return null;
		}
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW))
		{
			return null;
		}
		AbstractAd ad = null;
		switch (type)
		{
			case "html":
			case "mraidTag":
			case "jsTag":
			{
				ad = new MraidHtmlAd(data, config, trackingEvents);
				ad.setType("html");
				break;
			}
            case "videoVast":
            {
                ad = new VastVideoAd(data, config, trackingEvents);
                ad.setType("videoVast");
                break;
            }
		}
		return ad;
	}

  /**
   * Opens in DioTranslucentActivity. show runs bindContext before the launch, and renderFullscreen
   * later puts the same webContainer layout into the activity.
   */
  static class MraidHtmlAd extends HtmlAdBase implements AdMarker
	{
			public MraidHtmlAd(String adMarkup, JSONObject config, JSONObject trackingEvents)
			{
					super(adMarkup, config, trackingEvents);
			}

			@Override
			protected void bindContext(Context context) throws AdViewException
			{
				// The ad can show only if both the container layout and the ad content exist.
				// Otherwise the failure is logged, the listener is told, and AdViewException is
				// thrown, which show catches to release the ad lock.
				contextRef = new WeakReference<>(context);
				prepareView(context);
				if(this.webContainer.getLayout() != null && this.adContent != null)
				{
				}
				else
				{
					SdkCore.getInstance().log("Mraid html ad failed to show " + this.placementId, 1, "io.display.sdk.ads");
					if (this.listener != null)
					{
						this.listener.onFailedToShow(this);
					}
					throw new AdViewException();
				}
			}

			@Override
			public void setDefaultOptions()
			{
					super.setDefaultOptions();
			}

			/**
			 * Both lifecycle hooks do nothing until webContainer exists.
			 */
			@Override
			public void onResume()
			{
					if(this.webContainer != null)
					{
							this.webContainer.resume();
					}
			}

			@Override
			public void onPause()
			{
					if(this.webContainer != null)
					{
							this.webContainer.pause();
					}
			}

			@Override
			public void renderFullscreen(Context context) throws DioSdkInternalException
			{
					// The context must be the hosting DioGenericActivity, or this cast fails.
					this.activity = (DioGenericActivity) context;
					contextRef = new WeakReference<>(context);
					// An ad that is not preloaded cannot render, so the activity closes at once;
					// the log tells a no-fill apart from an ad that has not loaded yet.
					if(!this.preloaded)
					{
							if(this.noFill)
							{
                                SdkCore.getInstance().log("Mraid html ad has no fill in placement " + this.placementId, 1, "io.display.sdk.ads");
							}
							else
							{
                                SdkCore.getInstance().log("Mraid html ad is not yet ready in placement " + this.placementId, 1, "io.display.sdk.ads");
							}
							this.activity.finish();
					}
					else
					{
							this.activity.setContentView(this.webContainer.getLayout());
							// On each orientation change, a one-shot layout listener waits for the
							// next layout pass, so the sizes reported are the ones measured after
							// rotation.
							this.activity.setOnOrientationChangeListener(new DioGenericActivity.OnOrientationChangeListener()
							{
								@Override
								public void onOrientationChange(int orientation)
								{
									if (MraidHtmlAd.this.webContainer.getLayout() != null)
									{

										MraidHtmlAd.this.webContainer.getLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
										{
											@SuppressWarnings("deprecation")
			    @Override
											public void onGlobalLayout()
			    {
												if (MraidHtmlAd.this.webContainer.getLayout() != null)
												{
														// Removed first so the events fire once per
														// orientation change; otherwise every later layout
														// pass would fire them again and each rotation would
														// stack one more listener.
														MraidHtmlAd.this.webContainer.getLayout().getViewTreeObserver().removeGlobalOnLayoutListener(this);
														// sizeChange carries [width, height] of the layout,
														// each converted by pxToDp.
														JSONArray sizeData = new JSONArray();
														int width = MraidHtmlAd.this.webContainer.pxToDp(MraidHtmlAd.this.webContainer.getLayout().getWidth());
														int height = MraidHtmlAd.this.webContainer.pxToDp(MraidHtmlAd.this.webContainer.getLayout().getHeight());
														sizeData.put(width);
														sizeData.put(height);
														MraidHtmlAd.this.fireEvent("sizeChange", sizeData);

														// exposureChange carries 100, then a rectangle whose
														// x comes from the layout's left edge and y from its
														// top, all converted by pxToDp; a layout at left 0,
														// top 0 that converts to 360 by 640 gives [100,
														// {x:0, y:0, width:360, height:640}].
														JSONArray exposureData = new JSONArray();
														exposureData.put(100);
														try
														{
																JSONObject jo = new JSONObject();
																int _top = MraidHtmlAd.this.webContainer.pxToDp(MraidHtmlAd.this.webContainer.getLayout().getLeft());
																int _left = MraidHtmlAd.this.webContainer.pxToDp(MraidHtmlAd.this.webContainer.getLayout().getTop());
																jo.put("x", _top);
																jo.put("y", _left);
																jo.put("width", width);
																jo.put("height", height);
																exposureData.put(jo);
														} catch (JSONException e)
														{
																e.printStackTrace();
														}
														MraidHtmlAd.this.fireEvent("exposureChange", exposureData);
												}
											}
										});
									}
								}
							});
							// Back stays off until the close button appears; onCloseButtonShown
							// turns it on again.
							this.activity.setBackEnabled(false);
					}
			}

			/**
			 * Does not close the ad: marks it as fallen back, tracks the "fallback" event, calls
			 * onFallback on every loading listener, and then stops.
			 */
			@Override
			public void dismiss()
			{
					this.setFallback(true);
					this.trackEvent("fallback");
					for(AbstractAd.AdListener2 listener : this.adListeners)
					{
							listener.onFallback();
					}
					this.stop();
			}

			@Override
			public void setupCloseButton()
			{
					webContainer.setOption("closeButton", true);
					webContainer.setOption("rotate", false);
					webContainer.setOption("mraidAd", true);
					webContainer.setOption("vastAd", true);
					// 5 dp of padding for the close button view, applied further down only if that
					// view exists.
					int padding = dpToPx(5);
					webContainer.setOption("paddingY", 0);
					webContainer.setOption("paddingX", 0);
					// Config gives the countdown in seconds, default 5; xButtonCountdown 3, for
					// example, gives 3000 ms.
					int closeBtnDelay = configJson.optInt("xButtonCountdown", 5) * 1000;
					webContainer.setOption("closeButtonDelay", closeBtnDelay);
					// Closing hides the ad and puts its options back to their defaults rather than
					// finishing the activity here.
					webContainer.setOnCloseListener(new WebViewContainer.OnCloseListener()
					{
							@Override
							public void onClose()
							{
									MraidHtmlAd.this.setVisible(false);
									MraidHtmlAd.this.setState("hidden");
									MraidHtmlAd.this.setDefaultOptions();
							}
					});
                    webContainer.setOnLoadListener(new WebViewContainer.OnLoadListener()
                    {
                        @Override
                        public void onLoad()
                        {
                            // On load the ad gets a session over its content and web view, counts
                            // an impression, fades its background from clear to dark grey and
                            // sends a first exposureChange with the same layout as the orientation
                            // handler.
                            MraidHtmlAd.this.setSession(AdSessionManager.getInstance().createSession(MraidHtmlAd.this.adContent, MraidHtmlAd.this.webContainer.getContentView()));
                            MraidHtmlAd.this.trackImpression();
                            int endColor = Color.argb(0, 255, 255, 255);
                            // Alpha 178 of 255 makes the final background about 70 percent opaque.
                            int startColor = Color.argb(178, 25, 25, 25);
                            // ObjectAnimator exists only from API 11, so older devices get the
                            // final colour at once, with no fade.
                            if(Build.VERSION.SDK_INT >= 11)
                            {
                            	ObjectAnimator colorFade = ObjectAnimator.ofObject(MraidHtmlAd.this.webContainer.getLayout(), "backgroundColor", new ArgbEvaluator(), endColor, startColor);
                                colorFade.setDuration(500);
                                colorFade.start();
                            }
                            else
                            {
                                MraidHtmlAd.this.webContainer.getLayout().setBackgroundColor(startColor);
                            }
                            JSONArray exposureData = new JSONArray();
                            exposureData.put(100);
                            try
                            {
                                JSONObject jo = new JSONObject();
                                int _top = MraidHtmlAd.this.webContainer.pxToDp(MraidHtmlAd.this.webContainer.getLayout().getLeft());
                                int _left = MraidHtmlAd.this.webContainer.pxToDp(MraidHtmlAd.this.webContainer.getLayout().getTop());
                                jo.put("x", _top);
                                jo.put("y", _left);
                                int width = MraidHtmlAd.this.webContainer.pxToDp(MraidHtmlAd.this.webContainer.getLayout().getWidth());
                                int height = MraidHtmlAd.this.webContainer.pxToDp(MraidHtmlAd.this.webContainer.getLayout().getHeight());
                                jo.put("width", width);
                                jo.put("height", height);
                                exposureData.put(jo);
                            } catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            MraidHtmlAd.this.fireEvent("exposureChange", exposureData);
                        }
                    });

					View closeButtonView = webContainer.getCloseButton();
					if(closeButtonView != null)
					{
							closeButtonView.setPadding(padding, padding, padding, padding);
							// View.setBackground needs API 16; on older devices the close button
							// keeps its default background.
							if(Build.VERSION.SDK_INT >= 16)
							{
									GradientDrawable gd = new GradientDrawable(
											GradientDrawable.Orientation.TL_BR,
											new int[] {
													Color.parseColor("#AAAAAA"),
													Color.parseColor("#DDDDDD")});
									gd.setCornerRadius((float)15);
									gd.setStroke(3, Color.parseColor("#000000"));
									gd.setColor(Color.WHITE);
									closeButtonView.setBackground(gd);
							}
					}

					webContainer.setOnCloseButtonShownListener(new WebViewContainer.OnCloseButtonShownListener()
					{
							@Override
							public void onCloseButtonShown()
							{
								// Does nothing if renderFullscreen has not yet set the activity;
								// back then stays disabled.
								if (MraidHtmlAd.this.activity != null)
								{
									MraidHtmlAd.this.activity.setBackEnabled(true);
									WebView w = MraidHtmlAd.this.getWebView();
									if (w != null)
									{
										// The back key hides the ad once the close button is available
										w.setOnKeyListener(new View.OnKeyListener()
										{
											@Override
											public boolean onKey(View v, int keyCode, KeyEvent event)
											{
												if (event.getAction() == KeyEvent.ACTION_DOWN)
												{
													if (keyCode == KeyEvent.KEYCODE_BACK)
													{
														MraidHtmlAd.this.setVisible(false);
														MraidHtmlAd.this.setState("hidden");
														MraidHtmlAd.this.setDefaultOptions();
														return true;
													}
												}
												return false;
											}
										});
									}
								}
							}
					});
			}

			@Override
			public void onDestroy()
			{
					// Ends the session created in onLoad, if there is one, before the parent's
					// teardown runs.
					if(hasSession())
					{
							finishSession();
					}
					super.onDestroy();
			}

			@Override
			public String getActivityMode()
			{
					// show maps "translucent" to DioTranslucentActivity.
					return "translucent";
			}
	}

    /**
     * Skippable video ad whose player shows sound control and a timer.
     */
    static class VastVideoAd extends VideoAd implements AdMarker
    {
        public VastVideoAd(String adMarkup, JSONObject config, JSONObject trackingEvents)
        {
            super(adMarkup, config, trackingEvents);
        }

        /**
         * Replaces the parent's defaults without calling super.
         */
        @Override
        protected void setDefaultOptions()
        {
            player.setOption("soundControl", true);
            player.setOption("showTimer", true);
            player.setOption("skippable", true);
            player.setOption("continuous", true);
        }

        /**
         * Resumes only while the screen is on; if the activity returns while the screen is off,
         * playback stops instead. isInteractive exists only from API 20, so older devices use
         * isScreenOn.
         */
        @SuppressWarnings({"deprecation", "NewApi"})
        @Override
        public void onResume()
        {
            PowerManager pm = (PowerManager) contextRef.get().getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = false;
            if(Build.VERSION.SDK_INT < 20)
            {
                isScreenOn = pm.isScreenOn();
            }
            else
            {
                isScreenOn = pm.isInteractive();
            }

            if(player != null)
            {
                if (isScreenOn)
                {
                    player.resume();
                }
                else
                {
                    stop();
                }
            }
        }

        @Override
        public void onPause()
        {
            if(player != null)
            {
                player.pause();
            }
        }


        @Override
        public void renderFullscreen(Context context)
        {
            // Without an initialized SDK nothing is drawn, and the render failure listener is told
            // instead.
            if(!SdkCore.getInstance().isInitialized())
            {
                renderFailureListener.onRenderFailed();
            }
            else
            {
                contextRef = new WeakReference<>(context);
                // The context must be a DioActivity, or this cast fails.
                activity = (DioActivity) context;
                try
                {
                    // The player is prepared and its controls set up before any listeners or the
                    // content view are attached; a DioSdkInternalException from any step in the
                    // try reports a render failure.
                    preparePlayer();
                    setupPlayerControls();
                    activity.setBackEnabled(false);
                    player.setPlayerListener(new VideoPlayer.PlayerListener()
                    {
                        @Override
                        public void onCompletion()
                        {
                            // The completion callback runs at once; the activity then finishes
                            // 1500 ms later through a Handler on the current thread's looper.
                            if(listener != null)
                            {
                                listener.onCompleted(VastVideoAd.this);
                            }
                            Runnable delayCloseCommand = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(activity != null)
                                    {
                                        activity.finish();
                                    }
                                }
                            };

                            Handler closeHandler = new Handler();
                            closeHandler.postDelayed(delayCloseCommand, 1500);
                        }
                    });
                    player.setOnSkipListener(new VideoPlayer.OnSkipListener()
                    {
                        @Override
                        public void onSkip()
                        {
                            if (activity != null)
                            {
                                activity.finish();
                            }
                        }
                    });
                    View videoView = player.getView();
                    videoView.setBackgroundColor(Color.BLACK);
                    activity.setContentView(videoView);
                    player.setSkipDelay(5);
                    player.setOnErrorListener(new VideoPlayer.OnErrorListener()
                    {
                        @Override
                        public void onError()
                        {
                            if(activity != null)
                            {
                                activity.finish();
                            }
                        }
                    });
                    player.setOnStartListener(new VideoPlayer.OnStartListener()
                    {
                        @Override
                        public void onStart()
                        {
                            trackImpression();
                        }
                    });
                    activity.setOnDestroyListener(new DioGenericActivity.OnDestroyListener()
                    {
                        @Override
                        public void onDestroy()
                        {
                            // Releases the player together with the activity that shows it.
                            player.release();
                        }
                    });
                    // Playback starts last, once the start, completion, skip and error listeners
                    // are all in place; starting fires onStart, which counts the impression.
                    startPlayback();
                }
                catch (DioSdkInternalException e)
                {
                    e.printStackTrace();
                    if(renderFailureListener != null)
                    {
                        renderFailureListener.onRenderFailed();
                    }
                }
            }
        }
    }
}
