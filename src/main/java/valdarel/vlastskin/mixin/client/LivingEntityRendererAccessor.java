package valdarel.vlastskin.mixin.client;

import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Аксессор для установки и получения текущей модели рендера сущности.
 */
@Mixin(class_922.class)
public interface LivingEntityRendererAccessor {
    /**
     * Установка текущей модели отрисовки.
     * @param model новая модель.
     */
    @Accessor("model")
    void vlastskin$setModelAccessor(class_583<?> model);

    /**
     * Получение текущей модели отрисовки.
     * @return текущий объект модели.
     */
    @Accessor("model")
    class_583<?> vlastskin$getModelAccessor();
}
