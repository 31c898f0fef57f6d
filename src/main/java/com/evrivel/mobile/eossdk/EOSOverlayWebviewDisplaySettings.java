package com.evrivel.mobile.eossdk;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * This structure prescribes how a webview is displayed in the overlay.
 *
 */
public class EOSOverlayWebviewDisplaySettings
{
    /**
     * The z-index of the browser view.
     */
    public int ZIndex = 0;
    /**
     * When true, the browser will be displayed with a close button.
     */
    public boolean bHasCloseButton = true;
    /**
     * When true, the background behind the browser is darkened.
     */
    public boolean bHasDarkenedBackground = true;
    /**
     * Whether the browser is visible.
     */
    public boolean bIsVisible = true;

    /**
     * Defines whether exclusive input mode should be used when the browser is displayed.
     */
    public boolean bEnableExclusiveInputMode = true;

    /**
     * True when the browser provides a hitbox through {@link #HitBox}.
     */
    public boolean bHitBox = false;

    /**
     * When {@link #bHitBox} is set to true, this defines the part of the browser that
     * receives input. Stored as left, top, width and height.
     */
    public Rect HitBox = null;

    /**
     * In case of non-rectangular hit box, this list defines the additional
     * hit boxes to consider.
     */
    public List<Rect> AdditionalHitBoxes = null;

    /**
     * Set by browsers that should take the safe area into account.
     */
    public boolean bUseSafeArea = false;

    @Override
    public String toString()
    {
        StringBuilder Builder = new StringBuilder();
        Builder.append("EOSOverlayWebviewDisplaySettings{").append("ZIndex=")
            .append(ZIndex).append(", bHasCloseButton=").append(bHasCloseButton)
            .append(", bHasDarkenedBackground=").append(bHasDarkenedBackground)
            .append(", bIsVisible=").append(bIsVisible)
            .append(", bEnableExclusiveInputMode=").append(bEnableExclusiveInputMode)
            .append(", bHitBox=").append(bHitBox);
        // HitBox is printed whenever it exists, even if bHitBox is false. Right and bottom are
        // labelled as the width and height they hold.
        if (HitBox != null)
        {
            Builder.append(", HitBoxX=").append(HitBox.left).append(", HitBoxY=")
                .append(HitBox.top).append(", HitBoxWidth=").append(HitBox.right)
                .append(", HitBoxHeight=").append(HitBox.bottom);
        }
        if (AdditionalHitBoxes != null)
        {
            Builder.append(additionalHitBoxes());
        }
        Builder.append(", bUseSafeArea=").append(bUseSafeArea).append('}');
        return Builder.toString();
    }

    private String additionalHitBoxes()
    {
        StringBuilder Builder = new StringBuilder();
        for (Rect HitBox : AdditionalHitBoxes)
        {
            Builder.append("AdditionalHitBox {").append("HitBoxX=").append(HitBox.left)
                .append(", HitBoxY=").append(HitBox.top)
                .append(", HitBoxWidth=").append(HitBox.right)
                .append(", HitBoxHeight=").append(HitBox.bottom).append("}");
        }
        return Builder.toString();
    }

    /**
     * Writes into the existing Rect when there is one, so anyone holding HitBox sees the change.
     * Width and Height go into Rect.right and Rect.bottom as they are: setHitBox(10, 20, 300, 200)
     * leaves right = 300, not a right edge of 310. bHitBox is not set here.
     */
    public void setHitBox(int X, int Y, int Width, int Height)
    {
        if (HitBox == null)
        {
            HitBox = new Rect();
        }
        HitBox.set(X, Y, Width, Height);
    }

    /**
     * Each call appends one box with the same left/top/width/height layout as setHitBox.
     * Duplicates are kept.
     */
    public void addAdditionalHitBoxes(int X, int Y, int Width, int Height)
    {
        if (AdditionalHitBoxes == null)
        {
            AdditionalHitBoxes = new ArrayList<>();
        }
        AdditionalHitBoxes.add(new Rect(X, Y, Width, Height));
    }
}
