// Стенд-ин Minecraft: InventoryScreen — ячейки инвентаря игрока; у стака под курсором подсказка, как в ванили:
// строки getTooltip, затем getTooltipData, превращённая в TooltipComponent через TooltipComponentCallback.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.TooltipComponentCallback;

import java.util.List;

public class class_490 extends class_437 {
    private final class_1657 player;

    public class_490(class_1657 player) {
        super(class_2561.method_43471("container.inventory"));
        this.player = player;
    }

    private int slotX(int i) {
        // Slots run in rows from index 0, so the hotbar is the top row; the game puts it below,
        // after a gap.
        return field_22789 / 2 - 81 + i % 9 * 18;
    }

    private int slotY(int i) {
        return field_22790 / 2 - 30 + i / 9 * 18;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 44, 0xFFFFFF);
        List<class_1799> stacks = player.method_31548().field_7547;
        class_1799 hovered = null;
        for (int i = 0; i < stacks.size(); i++) {
            int x = slotX(i), y = slotY(i);
            context.method_25294(x, y, x + 18, y + 18, 0xFF8B8B8B);
            context.method_25294(x + 1, y + 1, x + 17, y + 17, 0xFF373737);
            context.method_51427(stacks.get(i), x + 1, y + 1);
            context.method_51431(field_22793, stacks.get(i), x + 1, y + 1);
            if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18 && !stacks.get(i).method_7960()) hovered = stacks.get(i);
        }
        if (hovered != null) drawItemTooltip(context, hovered, mouseX, mouseY);
    }

    private void drawItemTooltip(class_332 context, class_1799 stack, int mouseX, int mouseY) {
        List<class_2561> lines = stack.method_7950(class_1792.class_9635.field_51353, player, class_1836.BASIC);
        context.method_51434(field_22793, lines, mouseX, mouseY);
        stack.method_32347().ifPresent(data -> {
            class_5684 component = TooltipComponentCallback.EVENT.invoker().getComponent(data);
            if (component == null) return;
            // The component gets its own box under the text lines; the game draws both in one box.
            int x = mouseX + 12, y = mouseY - 12 + lines.size() * 10 + 2;
            context.method_25294(x - 3, y - 2, x + component.method_32664(field_22793) + 3, y + component.method_32661() + 2, 0xF0100010);
            component.method_32665(field_22793, x, y, context.method_51448().pose(), class_310.method_1551().method_22940().method_23000());
            component.method_32666(field_22793, x, y, context);
        });
    }
}
