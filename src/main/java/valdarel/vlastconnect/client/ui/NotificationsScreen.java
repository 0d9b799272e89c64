/*
 * Shows a scrollable list of the notifications returned by NotificationManager as coloured cards,
 * each with a title, message, time and close cross, plus a hide icon on server notifications. A
 * click on a cross or hide icon only queues the card's id in removingAnimations. The tick and
 * render passes then advance that progress; at 1 the entry is hidden (server) or removed (local)
 * through NotificationManager, and the list is fetched again. An opening ease-out value,
 * animationProgress, is advanced the same way and staggers each card's fade and slide by index.
 * Card geometry is computed separately in the render pass and the click handler from the same
 * constants, so the two must stay aligned.
 */
package valdarel.vlastconnect.client.ui;

import valdarel.vlastconnect.client.NotificationManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class NotificationsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Holds the list from NotificationManager.getNotifications(); it is fetched again only after a
     * queued removal finishes or when a new screen is built.
     */
    private List<NotificationManager.Notification> notifications;
    /**
     * Opening-animation clock, clamped to ANIMATION_DURATION; animationProgress is its eased ratio
     * in 0..1.
     */
    private float animationTime = 0.0f;
    private static final float ANIMATION_DURATION = 0.3f;
    private float animationProgress = 0.0f;
    
    /**
     * Pixels scrolled from the top, kept between 0 and the maximum computed in method_25401.
     */
    private int scrollOffset = 0;
    private static final int NOTIFICATION_HEIGHT = 60;
    private static final int NOTIFICATION_PADDING = 8;
    private static final int SCROLL_SPEED = 20;
    
    private static final float REMOVE_ANIMATION_DURATION = 0.25f;
    /**
     * Maps notification id to removal progress, from 0 when clicked to 1 when the entry is handed
     * to NotificationManager.
     */
    private final Map<String, Float> removingAnimations = new HashMap<>();
    
    public NotificationsScreen(class_437 parent) {
        super(class_2561.method_43471("vlastconnect.screen.notifications.title"));
        this.parent = parent;
        this.notifications = NotificationManager.getNotifications();
        this.animationTime = 0.0f;
        this.animationProgress = 0.0f;
    }
    
    /**
     * Places the buttons in the bottom-right corner with an 8 px margin: with width 400 and height
     * 300, Back sits at (292, 272) and Clear all one button and gap further left at (184, 272).
     */
    @Override
    protected void method_25426() {
        int buttonWidth = 100;
        int buttonHeight = 20;
        int gap = 8;
        int x = this.field_22789 - buttonWidth - gap;
        int y = this.field_22790 - buttonHeight - gap;
        
        this.method_37063(new StyledButton(
            x,
            y,
            buttonWidth,
            buttonHeight,
            class_2561.method_43471("gui.back"),
            button -> this.field_22787.method_1507(parent),
            0xFF3A7BC8,
            0xFF4A90E2,
            0x803A7BC8,
            0x804A90E2,
            0x801F2F47,
            0x8028445F,
            0xFFCCCCCC,
            0xFFFFFFFF
        ));
        
        // Clear all is offered only when the list fetched in the constructor is non-empty.
        if (!notifications.isEmpty()) {
            this.method_37063(new StyledButton(
                x - buttonWidth - gap,
                y,
                buttonWidth,
                buttonHeight,
                class_2561.method_43471("vlastconnect.button.clear_all"),
                button -> {
                    NotificationManager.clearAll();
                    // A fresh screen with the same parent re-reads the emptied list and rebuilds
                    // the buttons, so Clear all is not added again.
                    this.field_22787.method_1507(new NotificationsScreen(parent));
                },
                0xFFFF5555,
                0xFFFF6666,
                0x80FF5555,
                0x80FF6666,
                0x80AA3333,
                0x80BB4444,
                0xFFFFAAAA,
                0xFFFFFFFF
            ));
        }
    }
    
    /**
     * Advances both animations once per call. Opening: 0.05 per call reaches the 0.3 duration
     * after six calls, and a raw ratio of 0.5 eases to 1 - 0.25 = 0.75. Removal: 0.2 per call
     * reaches 1 after five calls.
     */
    @Override
    public void method_25393() {
        super.method_25393();
        
        if (animationProgress < 1.0f) {
            animationTime += 0.05f;
            
            if (animationTime > ANIMATION_DURATION) {
                animationTime = ANIMATION_DURATION;
            }
            
            float rawProgress = animationTime / ANIMATION_DURATION;
            animationProgress = 1.0f - (1.0f - rawProgress) * (1.0f - rawProgress);
        } else {
            animationProgress = 1.0f;
        }
        
        // Finished ids are collected and deleted after the loop; the loop only replaces values of
        // existing keys, which leaves the map's key set unchanged during iteration.
        List<String> toRemove = new ArrayList<>();
        for (Map.Entry<String, Float> entry : removingAnimations.entrySet()) {
            float progress = entry.getValue() + 0.2f;
            if (progress >= 1.0f) {
                String id = entry.getKey();
                NotificationManager.Notification notification = notifications.stream()
                    .filter(n -> n.id.equals(id))
                    .findFirst()
                    .orElse(null);
                // If the id is no longer in the current list, nothing is sent to
                // NotificationManager, but the id is still dropped from the map.
                if (notification != null) {
                    if (notification.fromServer) {
                        NotificationManager.hideNotification(id);
                    } else {
                        NotificationManager.removeNotification(id);
                    }
                }
                toRemove.add(id);
            } else {
                removingAnimations.put(entry.getKey(), progress);
            }
        }
        
        for (String id : toRemove) {
            removingAnimations.remove(id);
        }
        
        // Refetching only when something finished keeps the shown list in step with
        // NotificationManager without querying it every tick.
        if (!toRemove.isEmpty()) {
            notifications = NotificationManager.getNotifications();
        }
    }
    
    /**
     * The maximum scroll is the total card height minus the visible span (height minus 100). With
     * 10 cards and height 400 that is 10 * 68 - 300 = 380; one notch up (verticalAmount 1) lowers
     * the offset by 20, clamped to 0..380. Always reports the event as handled.
     */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int maxScroll = Math.max(0, (notifications.size() * (NOTIFICATION_HEIGHT + NOTIFICATION_PADDING)) - (this.field_22790 - 100));
        scrollOffset = (int) Math.max(0, Math.min(maxScroll, scrollOffset - (verticalAmount * SCROLL_SPEED)));
        return true;
    }
    
    /**
     * Repeats the tick's animation step scaled by frame delta, so progress also moves between
     * ticks: with delta 1 the opening clock gains 0.05 and removal gains 0.05 / 0.25 = 0.2 per
     * frame.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (animationProgress < 1.0f) {
            animationTime += delta * 0.05f;
            
            if (animationTime > ANIMATION_DURATION) {
                animationTime = ANIMATION_DURATION;
            }
            
            float rawProgress = animationTime / ANIMATION_DURATION;
            animationProgress = 1.0f - (1.0f - rawProgress) * (1.0f - rawProgress);
        } else {
            animationProgress = 1.0f;
        }
        
        List<String> toRemove = new ArrayList<>();
        for (Map.Entry<String, Float> entry : removingAnimations.entrySet()) {
            float progress = entry.getValue() + (delta * 0.05f / REMOVE_ANIMATION_DURATION);
            if (progress >= 1.0f) {
                String id = entry.getKey();
                NotificationManager.Notification notification = notifications.stream()
                    .filter(n -> n.id.equals(id))
                    .findFirst()
                    .orElse(null);
                if (notification != null) {
                    if (notification.fromServer) {
                        NotificationManager.hideNotification(id);
                    } else {
                        NotificationManager.removeNotification(id);
                    }
                }
                toRemove.add(id);
            } else {
                removingAnimations.put(entry.getKey(), progress);
            }
        }
        
        for (String id : toRemove) {
            removingAnimations.remove(id);
        }
        
        if (!toRemove.isEmpty()) {
            notifications = NotificationManager.getNotifications();
        }
        
        // The explicit super call is the only place the background is drawn, since this class's
        // own method_25420 is empty. An IllegalStateException whose message mentions blur is
        // replaced by a half-transparent black fill; any other exception is rethrown.
        try {
            super.method_25420(context, mouseX, mouseY, delta);
        } catch (IllegalStateException e) {
            if (e.getMessage() != null && e.getMessage().contains("blur")) {
                context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);
            } else {
                throw e;
            }
        }
        
        // Black overlay that fades out as the screen opens: at progress 0.75 its alpha is
        // (int)(0.25 * 255) = 63.
        if (animationProgress < 1.0f) {
            int overlayAlpha = (int) ((1.0f - animationProgress) * 255.0f);
            if (overlayAlpha > 0) {
                context.method_25294(0, 0, this.field_22789, this.field_22790, (overlayAlpha << 24) | 0x000000);
            }
        }
        
        super.method_25394(context, mouseX, mouseY, delta);
        
        int titleX = this.field_22789 / 2;
        int titleY = 20;
        drawTextSafe(context, this.field_22793, this.field_22785, titleX - this.field_22793.method_27525(this.field_22785) / 2, titleY, 0xFFFFFF, true);
        
        int count = notifications.size();
        // Picks one of three translation keys: 1 uses the singular key, 2 to 4 the plural key, and
        // 0 or 5 and above the "many" key, so 0 and 12 both use "many".
        String countKey;
        if (count == 1) {
            countKey = "vlastconnect.screen.notifications.count";
        } else if (count >= 2 && count <= 4) {
            countKey = "vlastconnect.screen.notifications.count.plural";
        } else {
            countKey = "vlastconnect.screen.notifications.count.many";
        }
        class_2561 countLabel = class_2561.method_43469(countKey, count);
        drawTextSafe(context, this.field_22793, countLabel, titleX - this.field_22793.method_27525(countLabel) / 2, titleY + 15, 0xAAAAAA, false);
        
        // The list starts 50 px below the title, at y 70; method_25402 hardcodes the same 70.
        int startY = titleY + 50;
        int endY = this.field_22790 - 40;
        int notificationWidth = this.field_22789 - 40;
        int notificationX = 20;
        
        if (notifications.isEmpty()) {
            class_2561 emptyText = class_2561.method_43471("vlastconnect.screen.notifications.empty");
            drawTextSafe(context, this.field_22793, emptyText, this.field_22789 / 2 - this.field_22793.method_27525(emptyText) / 2, startY + 50, 0xAAAAAA, false);
            return;
        }
        
        // Each card takes 68 px (60 high plus 8 padding), and cards are drawn only while any part
        // lies between startY and endY.
        int currentY = startY - scrollOffset;
        int index = 0;
        String hoveredTooltip = null;
        
        for (NotificationManager.Notification notification : notifications) {
            if (currentY + NOTIFICATION_HEIGHT >= startY && currentY <= endY) {
                Float removeProgress = removingAnimations.get(notification.id);
                // A card at full removal progress is skipped but still advances the layout, so the
                // cards below keep their places.
                if (removeProgress != null && removeProgress >= 1.0f) {
                    currentY += NOTIFICATION_HEIGHT + NOTIFICATION_PADDING;
                    index++;
                    continue;
                }
                
                float itemDelay = Math.min(index * 0.05f, 0.95f); // при 1.0 ниже было бы 0/0
                // Cards start later by 0.05 per index, up to 0.95. For index 3 at
                // animationProgress 0.5: (0.5 - 0.15) / 0.85 = 0.41, eased to 1 - 0.59^2 = 0.65,
                // giving alpha 166 and a 10 px slide from the right.
                float itemAnimation = Math.max(0.0f, Math.min(1.0f, (animationProgress - itemDelay) / (1.0f - itemDelay)));
                
                if (itemAnimation < 0.0f) itemAnimation = 0.0f;
                if (itemAnimation > 1.0f) itemAnimation = 1.0f;
                
                itemAnimation = 1.0f - (1.0f - itemAnimation) * (1.0f - itemAnimation);
                
                float finalAnimation = itemAnimation;
                // Removal fades quadratically: at progress 0.6 the alpha factor is multiplied by 1
                // - 0.36 = 0.64 and the card shifts a further 36 px right.
                if (removeProgress != null) {
                    float easeOut = removeProgress * removeProgress;
                    finalAnimation = itemAnimation * (1.0f - easeOut);
                }
                
                int alpha = (int) (finalAnimation * 255.0f);
                int offsetX = (int) ((1.0f - itemAnimation) * 30.0f);
                if (removeProgress != null) {
                    float easeOut = removeProgress * removeProgress;
                    offsetX += (int) (easeOut * 100.0f);
                }
                
                String tooltip = renderNotification(context, notification, notificationX + offsetX, currentY, 
                    notificationWidth, NOTIFICATION_HEIGHT, alpha, mouseX, mouseY);
                // When several cards report a tooltip the last one wins; it is drawn after all
                // cards so it sits above them.
                if (tooltip != null) {
                    hoveredTooltip = tooltip;
                }
                currentY += NOTIFICATION_HEIGHT + NOTIFICATION_PADDING;
                index++;
            } else {
                currentY += NOTIFICATION_HEIGHT + NOTIFICATION_PADDING;
                index++;
            }
        }
        
        if (hoveredTooltip != null) {
            context.method_51434(this.field_22793, List.of(class_2561.method_43470(hoveredTooltip)), mouseX, mouseY);
        }
    }
    
    /**
     * Draws one card at the given alpha (0..255) and returns the hide-button tooltip text when the
     * mouse is over that icon, otherwise null.
     */
    private String renderNotification(class_332 context, NotificationManager.Notification notification, 
                                     int x, int y, int width, int height, int alpha, int mouseX, int mouseY) {
        int borderColor = (alpha << 24) | (notification.type.color & 0xFFFFFF);
        int bgColorTop = ((alpha / 2) << 24) | (notification.type.color & 0xFFFFFF);
        // The bottom gradient colour subtracts 0x20 from each channel of the type colour: 0x4A90E2
        // becomes 0x2A70C2.
        int bgColorBottom = ((alpha / 2) << 24) | ((notification.type.color & 0xFFFFFF) - 0x202020);
        
        context.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, alpha << 24);
        context.method_25294(x, y, x + width, y + height, borderColor);
        
        // Draws one row per pixel, blending top to bottom colours linearly; row 30 of 60 uses the
        // midpoint, and every row uses half the card alpha.
        for (int i = 0; i < height; i++) {
            float ratio = (float) i / height;
            int r1 = (bgColorTop >> 16) & 0xFF;
            int g1 = (bgColorTop >> 8) & 0xFF;
            int b1 = bgColorTop & 0xFF;
            int r2 = (bgColorBottom >> 16) & 0xFF;
            int g2 = (bgColorBottom >> 8) & 0xFF;
            int b2 = bgColorBottom & 0xFF;
            
            int r = (int) (r1 + (r2 - r1) * ratio);
            int g = (int) (g1 + (g2 - g1) * ratio);
            int b = (int) (b1 + (b2 - b1) * ratio);
            int color = ((alpha / 2) << 24) | (r << 16) | (g << 8) | b;
            
            context.method_25294(x, y + i, x + width, y + i + 1, color);
        }
        
        // A darker layer at a third of the alpha, inset 2 px, sits over the gradient.
        context.method_25294(x + 2, y + 2, x + width - 2, y + height - 2, ((alpha / 3) << 24) | 0x000000);
        
        int textColor = (alpha << 24) | 0xFFFFFF;
        int titleX = x + 12;
        int titleY = y + 8;
        
        drawTextSafe(context, this.field_22793, 
            class_2561.method_43470(notification.getTitle()), 
            titleX, titleY, textColor, false);
        
        int messageY = titleY + 12;
        String message = notification.getMessage();
        // Messages wider than the card minus 50 px are replaced by the result of method_27523 for
        // that width, followed by "...".
        if (this.field_22793.method_1727(message) > width - 50) {
            message = this.field_22793.method_27523(message, width - 50) + "...";
        }
        drawTextSafe(context, this.field_22793, 
            class_2561.method_43470(message), 
            titleX, messageY, (alpha << 24) | 0xCCCCCC, false);
        
        int dateY = y + height - 18;
        // The time is right-aligned to end 35 px before the card's right edge, which keeps it
        // clear of the close cross column.
        String dateText = notification.getFormattedTime();
        int dateWidth = this.field_22793.method_1727(dateText);
        drawTextSafe(context, this.field_22793, 
            class_2561.method_43470(dateText), 
            x + width - dateWidth - 35, dateY, (alpha << 24) | 0xAAAAAA, false);
        
        int closeButtonSize = 16;
        int closeButtonX = x + width - closeButtonSize - 8;
        int closeButtonY = y + 8;
        // This hover box must match the close-button box in method_25402, which uses the same 16
        // px size and 8 px insets.
        boolean closeHovered = mouseX >= closeButtonX && mouseX <= closeButtonX + closeButtonSize &&
                              mouseY >= closeButtonY && mouseY <= closeButtonY + closeButtonSize;
        
        int closeColor = closeHovered ? (alpha << 24) | 0xFF5555 : (alpha << 24) | 0xAAAAAA;
        int crossSize = 8;
        int crossX = closeButtonX + (closeButtonSize - crossSize) / 2;
        int crossY = closeButtonY + (closeButtonSize - crossSize) / 2;
        int lineWidth = 2;
        
        // Draws the top-left to bottom-right stroke of an 8 x 8 cross, each step as a 2 x 2 block
        // clipped to the 8 x 8 box.
        for (int i = 0; i < crossSize; i++) {
            int px = crossX + i;
            int py = crossY + i;
            for (int w = 0; w < lineWidth; w++) {
                for (int h = 0; h < lineWidth; h++) {
                    if (px + w < crossX + crossSize && py + h < crossY + crossSize) {
                        context.method_25294(px + w, py + h, px + w + 1, py + h + 1, closeColor);
                    }
                }
            }
        }
        
        // Draws the other stroke from top-right to bottom-left, widened leftwards and clipped the
        // same way.
        for (int i = 0; i < crossSize; i++) {
            int px = crossX + crossSize - 1 - i;
            int py = crossY + i;
            for (int w = 0; w < lineWidth; w++) {
                for (int h = 0; h < lineWidth; h++) {
                    if (px - w >= crossX && py + h < crossY + crossSize) {
                        context.method_25294(px - w, py + h, px - w + 1, py + h + 1, closeColor);
                    }
                }
            }
        }
        
        String tooltip = null;
        // The hide icon sits 4 px left of the close cross and appears only on server
        // notifications.
        if (notification.fromServer) {
            int hideButtonSize = 14;
            int hideButtonX = closeButtonX - hideButtonSize - 4;
            int hideButtonY = y + 8;
            boolean hideHovered = mouseX >= hideButtonX && mouseX <= hideButtonX + hideButtonSize &&
                                 mouseY >= hideButtonY && mouseY <= hideButtonY + hideButtonSize;
            
            if (hideHovered) {
                tooltip = class_2561.method_43471("vlastconnect.button.hide_notification").getString();
            }
            
            int hideColor = hideHovered ? (alpha << 24) | 0xFFAA00 : (alpha << 24) | 0x888888;
            
            int iconSize = 8;
            int iconX = hideButtonX + (hideButtonSize - iconSize) / 2;
            int iconY = hideButtonY + (hideButtonSize - iconSize) / 2;
            
            // Plots a ring: pixels whose distance from the centre (4, 4) is within 1 of radius 4.
            // For example (0, 4) at distance 4 is drawn, while the centre is not.
            for (int i = 0; i < iconSize; i++) {
                for (int j = 0; j < iconSize; j++) {
                    double dist = Math.sqrt(
                        Math.pow(i - iconSize / 2.0, 2) + 
                        Math.pow(j - iconSize / 2.0, 2)
                    );
                    if (Math.abs(dist - iconSize / 2.0) < 1.0) {
                        context.method_25294(iconX + i, iconY + j, iconX + i + 1, iconY + j + 1, hideColor);
                    }
                }
            }
            
            // Adds the anti-diagonal from bottom-left to top-right across the ring.
            for (int i = 0; i < iconSize; i++) {
                int j = iconSize - i - 1;
                context.method_25294(iconX + i, iconY + j, iconX + i + 1, iconY + j + 1, hideColor);
            }
        }
        
        return tooltip;
    }
    
    /**
     * Passes the click to the parent first so the buttons take priority. A left click on a visible
     * card's close cross or hide icon queues its removal at progress 0. A second click while one
     * is queued does not restart it. The boxes use the card's resting x, without the slide offset
     * applied while drawing.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        
        if (button == 0) {
            int startY = 70;
            int endY = this.field_22790 - 40;
            int notificationWidth = this.field_22789 - 40;
            int notificationX = 20;
            int currentY = startY - scrollOffset;
            
            for (NotificationManager.Notification notification : notifications) {
                // Walks the cards with the same 68 px step and visibility test as the render pass
                // so the hit boxes line up with what is shown.
                if (currentY + NOTIFICATION_HEIGHT >= startY && currentY <= endY) {
                    int closeButtonSize = 16;
                    int closeButtonX = notificationX + notificationWidth - closeButtonSize - 8;
                    int closeButtonY = currentY + 8;
                    
                    if (mouseX >= closeButtonX && mouseX <= closeButtonX + closeButtonSize &&
                        mouseY >= closeButtonY && mouseY <= closeButtonY + closeButtonSize) {
                        if (!removingAnimations.containsKey(notification.id)) {
                            removingAnimations.put(notification.id, 0.0f);
                        }
                        return true;
                    }
                    
                    if (notification.fromServer) {
                        int hideButtonSize = 14;
                        // The same x as in renderNotification: the close cross's x minus the 14 px
                        // icon and the 4 px gap.
                        int hideButtonX = notificationX + notificationWidth - closeButtonSize - 8 - hideButtonSize - 4;
                        int hideButtonY = currentY + 8;
                        
                        if (mouseX >= hideButtonX && mouseX <= hideButtonX + hideButtonSize &&
                            mouseY >= hideButtonY && mouseY <= hideButtonY + hideButtonSize) {
                            if (!removingAnimations.containsKey(notification.id)) {
                                removingAnimations.put(notification.id, 0.0f);
                            }
                            return true;
                        }
                    }
                    
                    currentY += NOTIFICATION_HEIGHT + NOTIFICATION_PADDING;
                } else {
                    currentY += NOTIFICATION_HEIGHT + NOTIFICATION_PADDING;
                }
            }
        }
        
        return false;
    }
    
    // Falls back through older text drawing methods and reflection when the current one is missing
    private static void drawTextSafe(class_332 context, class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        // First tries method_51439, which takes the shadow flag directly.
        try {
            context.method_51439(textRenderer, text, x, y, color, shadow);
        } catch (NoSuchMethodError e1) {
            try {
                // Shadowed text falls back to method_27535. Plain text first tries a public method
                // named drawText with five parameters by reflection, and method_27535 if that
                // throws.
                if (shadow) {
                    context.method_27535(textRenderer, text, x, y, color);
                } else {
                    try {
                        Method drawTextMethod = context.getClass().getMethod("drawText", class_327.class, class_2561.class, int.class, int.class, int.class);
                        drawTextMethod.invoke(context, textRenderer, text, x, y, color);
                    } catch (Exception e3) {
                        context.method_27535(textRenderer, text, x, y, color);
                    }
                }
            } catch (NoSuchMethodError e2) {
                // As a last resort, each public method whose name contains drawText and that takes
                // at least five parameters is tried with the five values; the first one that
                // succeeds ends the search, and failures are ignored, so the text can be left
                // undrawn without any message.
                try {
                    Method[] methods = context.getClass().getMethods();
                    for (Method method : methods) {
                        if (method.getName().contains("drawText") && method.getParameterCount() >= 5) {
                            try {
                                method.invoke(context, textRenderer, text, x, y, color);
                                return;
                            } catch (Exception ex) {
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Reached only if listing the methods itself throws.
                    System.err.println("[VlastConnect] Ошибка рендеринга текста: " + ex.getMessage());
                }
            }
        }
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Фон уже нарисован в method_25394; базовый render вызывает этот метод ещё раз, а второй блюр за кадр бросает исключение
    }
}
