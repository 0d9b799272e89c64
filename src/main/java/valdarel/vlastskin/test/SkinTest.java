/*
 * Offers the same SkinData and SkinManager checks as separate public methods, so they can be
 * called one at a time or together through runAllTests. As with any Java assert, the checks are
 * skipped unless assertions are enabled, so the final message alone does not show that anything
 * was verified.
 */
package valdarel.vlastskin.test;

import valdarel.vlastskin.skin.SkinData;
import valdarel.vlastskin.skin.SkinManager;

import java.util.UUID;

public class SkinTest {
    
    public static void testSkinData() {
        System.out.println("Тестирование SkinData...");
        
        SkinData skin = new SkinData("https://example.com/skin.png", "signature", "default");
        assert skin.getTexture().equals("https://example.com/skin.png");
        assert skin.getSignature().equals("signature");
        assert skin.getModel().equals("default");
        
        String json = skin.toJson();
        // If the JSON failed to parse, fromJson would return a default object with texture "", and
        // the texture comparison below would fail.
        SkinData deserializedSkin = SkinData.fromJson(json);
        assert deserializedSkin.getTexture().equals(skin.getTexture());
        assert deserializedSkin.getSignature().equals(skin.getSignature());
        assert deserializedSkin.getModel().equals(skin.getModel());
        
        System.out.println("✓ SkinData тесты пройдены");
    }
    
    public static void testSkinManager() {
        System.out.println("Тестирование SkinManager...");
        
        UUID testUuid = UUID.randomUUID();
        String testSkinData = "test_skin_data";
        
        SkinManager.setPlayerSkin(testUuid, testSkinData);
        // After setPlayerSkin with a non-empty string this must be true; after removePlayerSkin it
        // must be false because the key is gone.
        assert SkinManager.hasCustomSkin(testUuid);
        assert SkinManager.getPlayerSkin(testUuid).equals(testSkinData);
        
        SkinManager.removePlayerSkin(testUuid);
        assert !SkinManager.hasCustomSkin(testUuid);
        
        System.out.println("✓ SkinManager тесты пройдены");
    }
    
    public static void runAllTests() {
        System.out.println("Запуск тестов VlastSkin...");
        testSkinData();
        testSkinManager();
        System.out.println("Все тесты пройдены успешно!");
    }
}
