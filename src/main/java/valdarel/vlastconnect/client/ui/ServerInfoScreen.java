/*
 * Shows a status screen for a remote server. It loads a status JSON and a global chat history over
 * HTTP on background threads, then applies each result on the client thread through
 * client.execute, so the lists and fields drawn every frame are only changed there. method_25426
 * lays out the buttons and the chat input and starts the first loads; method_25393 relabels the
 * notifications button and repeats both loads every 3 seconds; method_25394 runs a fade-in overlay
 * and then draws whichever sections the config enables. The MOTD passes through splitMotdIntoLines
 * and then parseLegacyMotd, and every line of text goes through drawTextSafe. Outgoing chat goes
 * through VlastconnectClient, with an HTTP POST as the fallback.
 */
package valdarel.vlastconnect.client.ui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import valdarel.vlastconnect.client.ChatClient;
import valdarel.vlastconnect.client.NotificationManager;
import valdarel.vlastconnect.client.VlastconnectClient;
import valdarel.vlastconnect.client.VlastconnectConfig;
import valdarel.vlastconnect.client.WhitelistClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

public class ServerInfoScreen extends class_437 {
	private final class_437 parent;
	/**
	 * When set, method_25394 draws only the title and this message and returns, so any previously
	 * loaded data stays hidden until a later load succeeds.
	 */
	private class_2561 errorMessage = null;
	/**
	 * -1 means no status has arrived yet; together with lastLoadedAtMs it decides whether the
	 * loading line is shown instead of the sections.
	 */
	private long uptimeSeconds = -1;
	private int playersOnline = 0;
	private final List<PlayerInfo> players = new ArrayList<>();
	/**
	 * Set when a status request starts, not when it ends; the loading line is shown for at most 15
	 * s after this while uptimeSeconds is still -1.
	 */
	private long lastLoadedAtMs = 0L;
	/**
	 * Replaced on every successful load, so it becomes null again if a later response has no
	 * "server" object, and the details block then disappears.
	 */
	private ServerDetails serverDetails = null;
	private final List<WorldInfo> worlds = new ArrayList<>();
	/**
	 * Holds only the last HTTP history fetch; it is cleared whenever a fetch completes, including
	 * a failed one, and is merged with ChatClient's session messages at draw time.
	 */
	private final List<ChatClient.ChatEntry> chatHistory = new ArrayList<>();
	/**
	 * Written on the client thread when a chat fetch completes and read while drawing to decide
	 * whether another fetch is due.
	 */
	private final AtomicLong lastChatLoadedAtMs = new AtomicLong(0);

	/**
	 * Starts at 0, so the first periodic call after opening already passes the 3-second check and
	 * reloads on top of the loads started during setup.
	 */
	private long lastAutoRefreshMs = 0L;
	private class_4185 notificationsButton; // Кнопка уведомлений для обновления счетчика

	// Анимация открытия экрана
	private float animationTime = 0.0f;
	/**
	 * Measured in units of accumulated frame delta times 0.05, so the fade lasts until delta has
	 * added up to 6; at a delta of 1 per frame that is about six frames.
	 */
	private static final float ANIMATION_DURATION = 0.3f;
	private float animationProgress = 0.0f; // 0.0 = начало (черный), 1.0 = конец (нормальный)

	public ServerInfoScreen(class_437 parent) {
		super(class_2561.method_43471("vlastconnect.screen.server_info.title"));
		this.parent = parent;
		// Сбрасываем анимацию при каждом открытии экрана
		this.animationTime = 0.0f;
		this.animationProgress = 0.0f;
	}

	/**
	 * Lays out the buttons right to left from the bottom-right corner, places the chat row above
	 * them and starts the first status and chat loads.
	 */
	@Override
	protected void method_25426() {
		// Загружаем актуальный whitelist по UUID с сервера
		WhitelistClient.refreshAsync();
		
		// Кнопка "Назад" в правом нижнем углу
		int buttonW = 100;
		int buttonH = 20;
		int margin = 8;
		// Example: on an 854 by 480 screen this gives backX 746 and backY 452, so the back button
		// ends 8 pixels from the right and bottom edges.
		int backX = this.field_22789 - buttonW - margin;
		int backY = this.field_22790 - buttonH - margin;
		class_4185 back = new StyledButton(backX, backY, buttonW, buttonH, class_2561.method_43471("gui.back"), b -> this.field_22787.method_1507(this.parent),
			-12944440, -11890462, -2143650872, -2142596894, -2145439929, -2144844705, 0xFFCCCCCC, 0xFFFFFFFF);
		this.method_37063(back);
		
		// Кнопка "Обновить список" левее кнопки "Назад"
		int refreshBtnW = 100;
		int refreshBtnH = 20;
		int refreshBtnX = backX - refreshBtnW - margin;
		int refreshBtnY = backY;
		class_4185 refreshBtn = new StyledButton(refreshBtnX, refreshBtnY, refreshBtnW, refreshBtnH, class_2561.method_43471("vlastconnect.button.refresh"), b -> {
			// Ручное обновление показывает загрузку заново; авто-обновление оставляет прежние данные до ответа
			this.errorMessage = null;
			// Putting uptime back to -1 is what makes method_25394 show the loading line again,
			// because reloadAsync resets lastLoadedAtMs just after this.
			this.uptimeSeconds = -1;
			this.playersOnline = 0;
			this.players.clear();
			reloadAsync();
			reloadChatAsync();
		},
			-16728876, -16718337, -2147435308, -2147424769, -2147448164, -2147436340, -2033670, 0xFFFFFFFF);
		this.method_37063(refreshBtn);
		
		// Кнопка "Набор ресурспаков" левее кнопки "Обновить список" (только для разрешенных игроков)
		if (WhitelistClient.isAllowedCurrentPlayer()) {
			int resourcePackBtnW = 120;
			int resourcePackBtnH = 20;
			// Example: with refreshBtnX 638 this gives 638 - 100 - 8 - 120 - 8 = 402.
			int resourcePackBtnX = refreshBtnX - refreshBtnW - margin - resourcePackBtnW - margin;
			int resourcePackBtnY = refreshBtnY;
			StyledResourcePackButton resourcePackBtn = new StyledResourcePackButton(
				resourcePackBtnX, resourcePackBtnY, resourcePackBtnW, resourcePackBtnH,
				class_2561.method_43471("vlastconnect.button.resourcepack"),
				b -> this.field_22787.method_1507(new ResourcePackScreen(this))
			);
			this.method_37063(resourcePackBtn);
		}

		// Кнопка "Уведомления" левее кнопки "Набор ресурспаков"
		int notificationsBtnW = 120;
		int notificationsBtnH = 20;
		// The whitelist term repeats the resource-pack button's width plus margin, so this button
		// sits 8 pixels left of that one when it exists; example with refreshBtnX 638 and an
		// allowed player: 638 - 108 - 128 - 128 = 274, ending at 394, 8 pixels before 402.
		int notificationsBtnX = refreshBtnX - refreshBtnW - margin - (WhitelistClient.isAllowedCurrentPlayer() ? (120 + margin) : 0) - notificationsBtnW - margin;
		int notificationsBtnY = refreshBtnY;
		
		// Получаем количество непрочитанных уведомлений
		int unreadCount = NotificationManager.getUnreadCount();
		// With unread notifications the count is passed into the translated label, otherwise a
		// separate key without a number is used; method_25393 repeats this choice so the label
		// follows the count.
		class_2561 notificationsText = unreadCount > 0 
			? class_2561.method_43469("vlastconnect.button.notifications", unreadCount)
			: class_2561.method_43471("vlastconnect.button.notifications_empty");
		
		// Kept in a field because method_25393 rewrites its label on every call.
		notificationsButton = this.method_37063(new StyledButton(
			notificationsBtnX, notificationsBtnY, notificationsBtnW, notificationsBtnH,
			notificationsText,
			b -> this.field_22787.method_1507(new NotificationsScreen(this)),
			-26624, -18611, -2130733056, -2130725043, -2131395584, -2130729178, -8014, 0xFFFFFFFF));

		// Чат ввод и отправка над нижними кнопками
		int chatHeight = 20;
		int chatButtonWidth = 26;
		int chatButtonHeight = 20;
		int chatGap = 4;
		// The chat row sits 24 pixels plus an 8-pixel margin above the bottom, leaving a 4-pixel
		// gap over the buttons; example: at height 480 chatY is 428 and the row ends at 448, while
		// the buttons start at 452.
		int chatY = this.field_22790 - chatHeight - (chatGap + 20) - 8;
		int chatX = 12;
		// Example: at width 854 the field is 854 - 12 - 30 - 12 = 800 wide and ends at x 812, and
		// the send button then spans 816 to 842, 12 pixels from the right edge.
		int chatWidth = this.field_22789 - chatX - (chatGap + chatButtonWidth) - 12; // оставляем справа для кнопки отправки

		class_342 input = new class_342(this.field_22793, chatX, chatY, chatWidth, chatHeight, class_2561.method_43471("vlastconnect.chat.input"));
		input.method_1880(256);
		this.method_37063(input);

		class_4185 send = new StyledButton(chatX + chatWidth + chatGap, chatY, chatButtonWidth, chatButtonHeight, class_2561.method_43470("→"), b -> {
			// Blank or whitespace-only input does nothing and is left in the field.
			String msg = input.method_1882().trim();
			if (!msg.isEmpty()) {
				// For a player who is not allowed, the text is discarded and nothing is sent.
				if (!WhitelistClient.isAllowedCurrentPlayer()) { input.method_1852(""); return; }
				boolean ok = VlastconnectClient.sendChatMessageSafe(msg);
				// When the client-side send reports failure, the message is posted over HTTP
				// instead; in both cases the field is cleared at once, before the POST finishes.
				if (!ok) { trySendHttp(msg); }
				input.method_1852("");
			}
		}, -6543440, -4565549, -2137249872, -2135271981, -2140464518, -2138954843, -7937, 0xFFFFFFFF);
		this.method_37063(send);

		// These first loads run once per setup; later ones come from method_25393 and from the
		// chat check inside method_25394.
		reloadAsync();
		reloadChatAsync();
	}

	@Override
	public void method_25393() {
		super.method_25393();
		
		// Обновляем текст кнопки уведомлений (на случай, если счетчик изменился)
		if (notificationsButton != null) {
			int unreadCount = NotificationManager.getUnreadCount();
			class_2561 notificationsText = unreadCount > 0 
				? class_2561.method_43469("vlastconnect.button.notifications", unreadCount)
				: class_2561.method_43471("vlastconnect.button.notifications_empty");
			notificationsButton.method_25355(notificationsText);
		}
		
		long now = System.currentTimeMillis();
		// The interval is measured in wall-clock time, so it does not depend on how often this
		// method is called.
		if (now - lastAutoRefreshMs > 3000) { // авто-обновление каждые 3 секунды
			lastAutoRefreshMs = now;
			reloadAsync();
			reloadChatAsync();
		}
	}

	/**
	 * Runs fetchStatus on a pool thread and copies the result into the screen's fields on the
	 * client thread; fields are only overwritten on success, so a failed timed reload keeps the
	 * old values but hides them behind the offline message.
	 */
	private void reloadAsync() {
		this.lastLoadedAtMs = System.currentTimeMillis();

		CompletableFuture.supplyAsync(() -> fetchStatus(DEFAULT_ENDPOINT))
			.whenComplete((result, throwable) -> {
				// If no client instance is returned, the result is dropped.
				class_310 client = class_310.method_1551();
				if (client == null) return;
				client.execute(() -> {
					// fetchStatus returns null for a non-200 status and throws for any other
					// failure, and both end up here as the offline message.
					if (throwable != null || result == null) {
						this.errorMessage = class_2561.method_43471("vlastconnect.screen.server_info.server_offline");
					} else {
						this.errorMessage = null;
						this.uptimeSeconds = result.uptimeSeconds;
						this.playersOnline = result.playersOnline;
						this.players.clear();
						this.players.addAll(result.players);
						this.serverDetails = result.serverDetails;
						this.worlds.clear();
						this.worlds.addAll(result.worlds);
					}
				});
			});
	}

	/**
	 * Draws in this order: fade progress, super.method_25420, black fade overlay, the base drawing
	 * call, then the text sections top to bottom, with y advancing 12 pixels per line and stopping
	 * early on an error or while loading.
	 */
	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// Обновляем анимацию открытия (затухание черного экрана)
		if (animationProgress < 1.0f) {
			// Увеличиваем время анимации
			animationTime += delta * 0.05f;
			if (animationTime > ANIMATION_DURATION) {
				animationTime = ANIMATION_DURATION;
			}
			
			// Плавно увеличиваем прогресс от 0 до 1 (ease-out для плавности)
			float rawProgress = animationTime / ANIMATION_DURATION;
			// Quadratic ease-out: half the time gives 1 - 0.5 * 0.5 = 0.75 progress, so the fade
			// moves fast at first and slows near the end.
			animationProgress = 1.0f - (1.0f - rawProgress) * (1.0f - rawProgress); // ease-out квадратичная
		} else {
			// Once progress reaches 1, the branch above is skipped for the rest of this screen's
			// life.
			animationProgress = 1.0f;
		}
		
		// Blur не может быть вызван дважды в одном кадре - в этом случае используем затемнение вместо blur.
		try {
			// Рендерим кастомный фон
			super.method_25420(context, mouseX, mouseY, delta);
		} catch (IllegalStateException e) {
			// Если blur уже был вызван, просто пропускаем его
			if (e.getMessage() != null && e.getMessage().contains("blur")) {
				// Используем затемнение вместо blur для предотвращения ошибки
				context.method_25294(0, 0, this.field_22789, this.field_22790, 0x80000000);
			} else {
				// Only the blur failure is replaced by a dim fill; any other state error still
				// propagates.
				throw e;
			}
		}
		
		// Рисуем черный оверлей на весь экран, прозрачность растет по ходу анимации
		if (animationProgress < 1.0f) {
			// Alpha is the remaining share of the fade times 255; example: at progress 0.75, (1 -
			// 0.75) * 255 = 63.75 is cast down to 63, giving colour 0x3F000000.
			int a = (int)((1.0f - animationProgress) * 255.0f);
			if (a > 0) {
				context.method_25294(0, 0, this.field_22789, this.field_22790, (a << 24) | 0x000000);
			}
		}
		// Called after the overlay, so anything it draws is not darkened by the fade.
		super.method_25394(context, mouseX, mouseY, delta);

		int x = 12;
		int y = 20;
		// Leaves a 12-pixel margin on each side; this width is also the wrap limit passed to
		// splitMotdIntoLines.
		int maxWidth = this.field_22789 - 24;

		drawTextSafe(context, this.field_22793, this.field_22785, x, y, 0xFFFFFF, true);
		y += 14;

		if (errorMessage != null) {
			drawTextSafe(context, this.field_22793, errorMessage, x, y, 0xFF5555, false);
			return;
		}

		// Loading shows only while no uptime has arrived and the last request started less than 15
		// seconds ago; after that the sections draw anyway, and a missing uptime prints as a dash
		// through formatDuration.
		boolean loading = uptimeSeconds < 0 && System.currentTimeMillis() - lastLoadedAtMs < 15_000;
		if (loading) {
			drawTextSafe(context, this.field_22793, class_2561.method_43471("vlastconnect.screen.server_info.loading"), x, y, 0xAAAAAA, false);
			return;
		}

		if (VlastconnectConfig.INSTANCE.sectionUptime) {
			drawTextSafe(context, this.field_22793,
				class_2561.method_43469("vlastconnect.screen.server_info.uptime", formatDuration(uptimeSeconds)),
				x, y, 0xFFFFFF, false);
			y += 12;
		}
		if (VlastconnectConfig.INSTANCE.sectionPlayersOnline) {
			drawTextSafe(context, this.field_22793,
				class_2561.method_43469("vlastconnect.screen.server_info.players_online", playersOnline),
				x, y, 0xFFFFFF, false);
			y += 12;
		}

		if (serverDetails != null && VlastconnectConfig.INSTANCE.sectionServerDetails) {
			// Отображаем "VlastCore" вместо внутреннего имени сервера из JSON
			String displayName = "VlastCore";
			drawTextSafe(context, this.field_22793,
				class_2561.method_43469("vlastconnect.screen.server_info.server", displayName),
				x, y, 0xFFFFFF, false);
			y += 12;
			
			// Показываем версию Minecraft с версией Bukkit
			if (serverDetails.minecraftVersion != null && !serverDetails.minecraftVersion.isEmpty()) {
				drawTextSafe(context, this.field_22793,
					class_2561.method_43469("vlastconnect.screen.server_info.minecraft_version",
						serverDetails.minecraftVersion, serverDetails.bukkitVersion),
					x, y, 0xAAAAAA, false);
				y += 12;
			} else {
				// Если версия Minecraft недоступна, показываем только версию Bukkit
				drawTextSafe(context, this.field_22793,
					class_2561.method_43469("vlastconnect.screen.server_info.bukkit_version", serverDetails.bukkitVersion),
					x, y, 0xAAAAAA, false);
				y += 12;
			}
			
			drawTextSafe(context, this.field_22793,
				class_2561.method_43469("vlastconnect.screen.server_info.core_version", serverDetails.version),
				x, y, 0xAAAAAA, false);
			y += 12;
			drawTextSafe(context, this.field_22793, class_2561.method_43471("vlastconnect.screen.server_info.motd"), x, y, 0xAAAAAA, false);
			y += 12;
			// splitMotdIntoLines returns exactly two entries, padding with empty strings, so at
			// most two MOTD lines are drawn and empty ones are skipped below without moving y.
			String[] motdLines = splitMotdIntoLines(serverDetails.motd, maxWidth);
			for (String line : motdLines) {
				if (!line.isEmpty()) {
					// Each wrapped line is parsed on its own, which works because
					// splitMotdIntoLines repeats the active format codes at the start of every
					// continuation line.
					class_5250 motdText = parseLegacyMotd(line);
					drawTextSafe(context, this.field_22793, motdText, x + 8, y, 0xFFFFFF, false);
					y += 12;
				}
			}
			// The yes/no word is resolved to a plain string before it is passed as a translation
			// argument.
			String onlineModeText = serverDetails.onlineMode ? class_2561.method_43471("vlastconnect.screen.server_info.yes").getString() : class_2561.method_43471("vlastconnect.screen.server_info.no").getString();
			drawTextSafe(context, this.field_22793,
				class_2561.method_43469("vlastconnect.screen.server_info.online_mode", onlineModeText, serverDetails.maxPlayers),
				x, y, 0xAAAAAA, false);
			y += 12;

			// The whole TPS line is skipped when the 1-minute value is missing; missing 5- and
			// 15-minute values still print as "-" through fmt.
			if (VlastconnectConfig.INSTANCE.sectionTps && !Double.isNaN(serverDetails.tps1m)) {
				drawTextSafe(context, this.field_22793,
					class_2561.method_43469("vlastconnect.screen.server_info.tps",
						fmt(serverDetails.tps1m), fmt(serverDetails.tps5m), fmt(serverDetails.tps15m)),
					x, y, 0xAAAAAA, false);
				y += 12;
			}
		}

		// Мультиворлд блок (с проверкой серверных лимитов)
		boolean worldsAllowed = VlastconnectConfig.isFeatureAllowed("info_worlds");
		if (worldsAllowed && VlastconnectConfig.INSTANCE.sectionWorlds && !worlds.isEmpty()) {
			drawTextSafe(context, this.field_22793, class_2561.method_43471("vlastconnect.screen.server_info.worlds"), x, y, 0xFFFFAA, false);
			y += 12;
			for (WorldInfo w : worlds) {
				drawTextSafe(context, this.field_22793,
					class_2561.method_43469("vlastconnect.screen.server_info.world_entry",
						w.name, w.players),
					x, y, 0xFFFFFF, false);
				y += 12;
			}
		}

		y += 14;
		// Результат проверки "info_details" не используется: список игроков показывается всегда, если включен в конфиге
		VlastconnectConfig.isFeatureAllowed("info_details");
		boolean playersAllowed = true;

		if (playersAllowed && VlastconnectConfig.INSTANCE.sectionPlayers) {
			drawTextSafe(context, this.field_22793, class_2561.method_43471("vlastconnect.screen.server_info.players"), x, y, 0xFFFFAA, false);
			y += 12;

			if (players.isEmpty()) {
				drawTextSafe(context, this.field_22793, class_2561.method_43471("vlastconnect.screen.server_info.players_empty"), x, y, 0xAAAAAA, false);
			} else {
				// Debug rows need both the server permission and the DEBUG list mode; otherwise
				// each player shows only name and playtime.
				boolean debugMode = VlastconnectConfig.isFeatureAllowed("info_playerlist_mode") && VlastconnectConfig.INSTANCE.playerListMode == VlastconnectConfig.PlayerListMode.DEBUG;
				for (PlayerInfo p : players) {
					if (debugMode) {
					// Unknown session, ping and UUID values, which fetchStatus stores as -1 or
					// empty, become empty strings in the debug row.
					String sessionStr = p.sessionSeconds >= 0 ? formatDuration(p.sessionSeconds) : "";
					String pingStr = p.ping >= 0 ? String.valueOf(p.ping) : "";
					String uuidStr = (p.uuid != null && !p.uuid.isEmpty()) ? p.uuid : "";
					drawTextSafe(context, this.field_22793,
						class_2561.method_43469("vlastconnect.screen.server_info.player_debug",
							p.name, formatDuration(p.playtimeSeconds), sessionStr, pingStr, uuidStr),
						x, y, 0xFFFFFF, false);
					} else {
						drawTextSafe(context, this.field_22793,
							class_2561.method_43469("vlastconnect.screen.server_info.player_entry",
								p.name, formatDuration(p.playtimeSeconds)),
							x, y, 0xFFFFFF, false);
					}
					y += 12;
				}
			}
		}

		// Блок чата (внизу, над полем ввода)
		int chatMinHeight = 62;
		int chatStartY = y + 12;
		// The chat block is drawn only if its title starts more than 62 pixels above the bottom,
		// which keeps it clear of the input row and buttons.
		if (chatStartY < this.field_22790 - chatMinHeight) {
			drawTextSafe(context, this.field_22793, class_2561.method_43471("vlastconnect.chat.title"), x, chatStartY, 0xFFFFAA, false);
			chatStartY += 12;

			// Автообновление истории чата
			if (System.currentTimeMillis() - lastChatLoadedAtMs.get() > 3000) {
				reloadChatAsync();
			}

			// Собираем историю + сессионные сообщения
			List<ChatClient.ChatEntry> combined = new ArrayList<>();
			combined.addAll(chatHistory);
			// The HTTP history and up to 12 session messages from ChatClient are merged into a new
			// list each frame, so the stored history is not modified here.
			combined.addAll(ChatClient.getLastMessages(12));
			if (!combined.isEmpty()) {
				// Сортируем по времени
				combined.sort(Comparator.comparingLong(ChatClient.ChatEntry::timestamp));
				// Sorting by timestamp and starting at size - 12 shows the 12 newest entries,
				// oldest first; example: 30 entries give max 18 and draw indices 18 to 29.
				int max = Math.max(0, combined.size() - 12);
				for (int i = max; i < combined.size(); i++) {
					ChatClient.ChatEntry e = combined.get(i);
					String msg = e.message();
					// убираем префикс глобального чата, если пришёл от сервера
					if (msg.startsWith("\ud83c\udd36 ")) msg = msg.substring(2).trim();
					if (msg.startsWith("!")) msg = msg.substring(1).trim();
					String line = "[" + e.formattedTime() + "] " + e.sender() + ": " + msg;
					drawTextSafe(context, this.field_22793, class_2561.method_43470(line), x, chatStartY, 0xFFFFFF, false);
					chatStartY += 12;
					// Stops once the next line would reach the reserved 62-pixel bottom area, so
					// on short screens fewer than 12 messages appear.
					if (chatStartY >= this.field_22790 - chatMinHeight) break;
				}
			} else {
				drawTextSafe(context, this.field_22793, class_2561.method_43471("vlastconnect.chat.empty"), x, chatStartY, 0xAAAAAA, false);
				chatStartY += 12;
			}
		}
	}

	private boolean trySendSocket(String msg) {
		try {
			VlastconnectClient.sendChatMessage(msg);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Fire-and-forget POST on a pool thread; every exception, including connection failures, is
	 * swallowed, so the caller gets no signal of whether the message arrived.
	 */
	private void trySendHttp(String msg) {
		CompletableFuture.runAsync(() -> {
			try {
				String url = "http://" + System.getProperty("vlastconnect.host", "203.0.113.10") + ":25770/vlastconnect/status"; // fallback на status endpoint
				// Cutting at the last slash turns the status URL into its parent path, so "/chat"
				// takes the place of "/status"; the host comes from the vlastconnect.host system
				// property or its built-in default.
				String base = url.substring(0, url.lastIndexOf('/'));
				URL u = new URL(base + "/chat");
				HttpURLConnection conn = (HttpURLConnection) u.openConnection();
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setConnectTimeout(5000);
				conn.setReadTimeout(5000);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				// The session's name is the sender when a client and a session exist; otherwise
				// the literal "Anonymous" is sent.
				String sender = class_310.method_1551() != null && class_310.method_1551().method_1548() != null ? class_310.method_1551().method_1548().method_1676() : "Anonymous";
				// The JSON body is built by hand, so both values must pass through escapeJson
				// first.
				String payload = "{\"sender\":\"" + escapeJson(sender) + "\",\"message\":\"" + escapeJson(msg) + "\"}";
				byte[] buf = payload.getBytes(StandardCharsets.UTF_8);
				try (java.io.OutputStream out = conn.getOutputStream()) { out.write(buf); }
				// Reading the response code makes the request complete before the connection is
				// closed; the code itself is ignored.
				conn.getResponseCode();
				conn.disconnect();
			} catch (Exception ignored) {}
		});
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	 * not doubled again; example: a"b\ becomes a\"b\\.
	 */
	private static String escapeJson(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Read once when the class is initialised, so changing the vlastconnect.host property later
	 * does not change where status and chat requests go.
	 */
	private static final String DEFAULT_ENDPOINT = "http://" + System.getProperty("vlastconnect.host", "203.0.113.10") + ":25770/vlastconnect/status";

	/**
	 * On completion the stored history is cleared first, so a failed fetch, which yields an empty
	 * list, leaves only ChatClient's session messages visible; the load time is recorded either
	 * way.
	 */
	private void reloadChatAsync() {
		CompletableFuture.supplyAsync(() -> fetchChat(DEFAULT_ENDPOINT, 50))
			.whenComplete((result, throwable) -> {
				class_310 client = class_310.method_1551();
				if (client == null) return;
				client.execute(() -> {
					this.chatHistory.clear();
					if (result != null) this.chatHistory.addAll(result);
					this.lastChatLoadedAtMs.set(System.currentTimeMillis());
				});
			});
	}

	/**
	 * Requests up to limit entries with globalOnly=1 and then keeps only messages that start with
	 * the global-chat prefix or "!", so entries with neither are dropped even if the server
	 * returns them.
	 */
	private static List<ChatClient.ChatEntry> fetchChat(String statusEndpoint, int limit) {
		try {
			String base = statusEndpoint.substring(0, statusEndpoint.lastIndexOf('/'));
			URL url = new URL(base + "/chat?limit=" + limit + "&globalOnly=1");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			int code = conn.getResponseCode();
			// Any status other than 200, and any exception while connecting, reading or parsing
			// below, yields an empty list rather than null.
			if (code != 200) return List.of();
			try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				String json = sb.toString();
				Gson gson = new Gson();
				JsonArray arr = gson.fromJson(json, JsonArray.class);
				List<ChatClient.ChatEntry> out = new ArrayList<>();
				for (JsonElement el : arr) {
					if (!el.isJsonObject()) continue;
					JsonObject o = el.getAsJsonObject();
					String sender = o.has("sender") ? o.get("sender").getAsString() : "";
					String message = o.has("message") ? o.get("message").getAsString() : "";
					// A missing timestamp becomes the current time, so that entry sorts among the
					// newest when merged for display.
					long ts = o.has("timestamp") ? o.get("timestamp").getAsLong() : System.currentTimeMillis();
					// Берем только глобальные сообщения (с префиксом глобального чата или начинаются с !)
					if (message.startsWith("\ud83c\udd36 ") || message.startsWith("!")) {
						out.add(new ChatClient.ChatEntry(sender, message, ts));
					}
				}
				return out;
			}
		} catch (Exception ignored) {
			return List.of();
		}
	}

	/**
	 * Carries one parsed status response from the worker thread to the client thread in
	 * reloadAsync.
	 */
	private static class Result {
		long uptimeSeconds;
		int playersOnline;
		final List<PlayerInfo> players = new ArrayList<>();
		ServerDetails serverDetails;
		final List<WorldInfo> worlds = new ArrayList<>();
	}

	/**
	 * The unknown markers come from fetchStatus: -1 for session length and ping, an empty string
	 * for UUID, "unknown" for a missing name.
	 */
	private static class PlayerInfo {
		final String name;
		final long playtimeSeconds;
		final long sessionSeconds; // seconds since join (-1 if unknown)
		final int ping; // ping in ms (-1 if unknown)
		final String uuid; // player UUID (empty if unknown)
		PlayerInfo(String name, long playtimeSeconds, long sessionSeconds, int ping, String uuid) {
			this.name = name;
			this.playtimeSeconds = playtimeSeconds;
			this.sessionSeconds = sessionSeconds;
			this.ping = ping;
			this.uuid = uuid;
		}
	}

	/**
	 * Filled by fetchStatus only when the response has a "server" object; missing string fields
	 * become empty strings, a missing onlineMode becomes false and maxPlayers becomes 0.
	 */
	private static class ServerDetails {
		String name;
		String bukkitVersion;
		String minecraftVersion;
		String version;
		String motd;
		boolean onlineMode;
		int maxPlayers;
		/**
		 * NaN marks a TPS value the server did not send; method_25394 checks the 1-minute value
		 * and fmt prints the others as "-".
		 */
		double tps1m = Double.NaN;
		double tps5m = Double.NaN;
		double tps15m = Double.NaN;
	}

	/**
	 * One entry per object in the "worlds" array, with an empty name and 0 players when those
	 * fields are missing.
	 */
	private static class WorldInfo {
		String name;
		int players;
	}

	private static String fmt(double v) {
		if (Double.isNaN(v)) return "-";
		// Rounds to two decimals; example: 19.876 gives round(1987.6) = 1988, then 19.88.
		return String.valueOf(Math.round(v * 100.0) / 100.0);
	}

	/**
	 * Splits seconds into hours, minutes and seconds with short unit suffixes and drops leading
	 * zero units; example: 3725 gives 1, 02 and 05 with all three units, 125 gives 2 and 05;
	 * negative input prints a dash.
	 */
	private static String formatDuration(long seconds) {
		if (seconds < 0) return "—";
		Duration d = Duration.ofSeconds(seconds);
		long h = d.toHours();
		long m = d.minusHours(h).toMinutes();
		long s = d.minusHours(h).minusMinutes(m).getSeconds();
		if (h > 0) return String.format("%dч %02dм %02dс", h, m, s);
		if (m > 0) return String.format("%dм %02dс", m, s);
		return String.format("%dс", s);
	}

	/**
	 * Разбивает MOTD на строки с учетом ширины экрана и форматирования Minecraft.
	 * Сохраняет форматирование при переносе между строками.
	 */
	private String[] splitMotdIntoLines(String motd, int maxWidth) {
		// An empty or missing MOTD still yields two empty strings, which the caller skips.
		if (motd == null || motd.isEmpty()) {
			return new String[]{"", ""};
		}
		
		// Разбиваем по переносам строк
		String[] initialLines = motd.split("\n");
		List<String> lines = new ArrayList<>();
		
		// Each newline-separated line is wrapped on its own with fresh width and format state, so
		// format codes do not carry across source newlines.
		for (String initialLine : initialLines) {
			StringBuilder currentLine = new StringBuilder();
			StringBuilder currentSegment = new StringBuilder();
			StringBuilder activeFormatCodes = new StringBuilder(); // Активные коды форматирования
			int currentWidth = 0;
			
			for (int i = 0; i < initialLine.length(); i++) {
				char c = initialLine.charAt(i);
				// A '§' starts a format code, which is copied into the line without adding width
				// and recorded in activeFormatCodes for later continuation lines.
				if (c == '§') {
					// Добавляем текущий сегмент
					if (currentSegment.length() > 0) {
						int segW = this.field_22793.method_1727(currentSegment.toString());
						
						// Проверяем ширину
						if (currentWidth + segW > maxWidth && currentLine.length() > 0) {
							lines.add(currentLine.toString());
							currentLine.setLength(0);
							currentWidth = 0;
							// Восстанавливаем активное форматирование для новой строки
							if (activeFormatCodes.length() > 0) {
								currentLine.append(activeFormatCodes);
							}
						}
						
						currentLine.append(currentSegment);
						currentWidth += segW;
						currentSegment.setLength(0);
					}
					
					// читаем полный код формата (включая §xRRGGBB и §x§R§R§G§G§B§B)
					int start = i;
					// readFullFormatCode returns 2, 8 or 14 characters depending on the form; an
					// empty result means the '§' was the last character, and it is then kept below
					// as plain text.
					String codeStr = readFullFormatCode(initialLine, i);
					if (!codeStr.isEmpty()) {
						// Добавляем код в текущую строку
						currentLine.append(codeStr);
						
						// Обновляем активные коды форматирования
						char type = Character.toLowerCase(codeStr.charAt(1));
						if (type == 'r') {
							activeFormatCodes.setLength(0); // reset
						} else if (type == 'x') {
							// Цветной код - заменяем активный цвет
							removeActiveColor(activeFormatCodes);
							activeFormatCodes.append(codeStr);
						} else if ((type >= '0' && type <= '9') || (type >= 'a' && type <= 'f')) {
							// Обычный цветовой код - заменяем активный цвет
							removeActiveColor(activeFormatCodes);
							activeFormatCodes.append(codeStr);
						} else {
							// Форматирование (bold, italic, etc) - добавляем к активным
							if (activeFormatCodes.indexOf(codeStr) < 0) {
								activeFormatCodes.append(codeStr);
							}
						}
						// Moves i to the code's last character so the loop increment lands just
						// after it; example: an 8-character code at index 3 sets i to 10.
						i = start + codeStr.length() - 1;
						continue;
					}
				}
				
				currentSegment.append(c);
				// Each visible character is measured and moved to the line at once, so wrapping
				// can happen between any two characters, not only at word boundaries.
				int segW = this.field_22793.method_1727(currentSegment.toString());
				
				// Проверяем ширину
				if (currentWidth + segW > maxWidth && currentLine.length() > 0) {
					lines.add(currentLine.toString());
					currentLine.setLength(0);
					currentWidth = 0;
					// Восстанавливаем активное форматирование для новой строки
					if (activeFormatCodes.length() > 0) {
						// Starting the new line with the remembered codes keeps colour and style
						// after the wrap, since parseLegacyMotd starts every call from the same
						// base style.
						currentLine.append(activeFormatCodes);
					}
				}
				
				currentLine.append(currentSegment);
				currentWidth += segW;
				currentSegment.setLength(0);
			}
			
			// Добавляем последний сегмент
			if (currentSegment.length() > 0) {
				int segW = this.field_22793.method_1727(currentSegment.toString());
				if (currentWidth + segW > maxWidth && currentLine.length() > 0) {
					lines.add(currentLine.toString());
					currentLine.setLength(0);
					// Восстанавливаем активное форматирование
					if (activeFormatCodes.length() > 0) {
						currentLine.append(activeFormatCodes);
					}
				}
				currentLine.append(currentSegment);
			}
			
			// Lines that end with no content, such as those from blank source lines, are not
			// added.
			if (currentLine.length() > 0) {
				lines.add(currentLine.toString());
			}
		}
		
		// Ограничиваем до 2 строк
		if (lines.size() > 2) {
			// Only the first two wrapped lines are kept; the rest of the MOTD is dropped.
			lines = lines.subList(0, 2);
		}
		
		// Заполняем до 2 строк пустыми, если нужно
		while (lines.size() < 2) {
			lines.add("");
		}
		
		return lines.toArray(new String[0]);
	}

	/**
	 * Парсит MOTD с кодами форматирования Minecraft (§c, §l, §r, §xRRGGBB, §x§R§R§G§G§B§B и т.д.)
	 * и возвращает MutableText с правильными стилями.
	 */
	private static class_5250 parseLegacyMotd(String input) {
		// Colour codes start again from class_2583.field_24360, so they cancel any k to o codes
		// set before them, while k to o add to the current style and r resets it; each style
		// applies to the text that follows until the next code.
		if (input == null || input.isEmpty()) {
			return class_2561.method_43470("");
		}
		
		// Текущий стиль (накопительный)
		class_2583 current = class_2583.field_24360;
		StringBuilder segment = new StringBuilder();
		class_5250 result = class_2561.method_43473();
		
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			// Text gathered so far is emitted with the style in effect before this code changes
			// it; a '§' at the very end is dropped.
			if (c == '§') {
				// Сохраняем текущий сегмент
				if (segment.length() > 0) {
					result.method_10852(class_2561.method_43470(segment.toString()).method_10862(current));
					segment.setLength(0);
				}
				if (i + 1 < input.length()) {
					i++;
					char code = Character.toLowerCase(input.charAt(i));
					if (code == 'x') {
						// 1) Попытка распарсить формат §x§R§R§G§G§B§B
						if (i + 12 < input.length()) {
							String hex = readRgbHexWithSeparators(input, i); // вернет "RRGGBB"
							if (hex != null) {
								int rgb = Integer.parseInt(hex, 16);
								current = class_2583.field_24360.method_27703(class_5251.method_27717(rgb));
								// i ends on the last hex digit and the loop increment moves past
								// it; example: §x§F§F§8§8§0§0 yields colour FF8800.
								i += 12; // пропускаем 6 пар §h
								continue;
							}
						}
						// 2) Попытка распарсить цвет в формате §xRRGGBB (6 hex сразу после x)
						if (i + 6 < input.length()) {
							boolean isColor = true;
							for (int j = 1; j <= 6; j++) {
								char ch = input.charAt(i + j);
								if (!isHex(ch)) {
									isColor = false;
									break;
								}
							}
							if (isColor) {
								int r = Integer.parseInt("" + input.charAt(i + 1) + input.charAt(i + 2), 16);
								int g = Integer.parseInt("" + input.charAt(i + 3) + input.charAt(i + 4), 16);
								int b = Integer.parseInt("" + input.charAt(i + 5) + input.charAt(i + 6), 16);
								// Example: "§xFF8800" gives r 255, g 136, b 0 and rgb 0xFF8800.
								int rgb = (r << 16) | (g << 8) | b;
								current = class_2583.field_24360.method_27703(class_5251.method_27717(rgb));
								i += 6; // i на позиции x, пропускаем 6 hex-символов
								continue;
							}
						}
					}
					// If neither hex form matched, 'x' reaches the default branch and is ignored,
					// so the characters after it are shown as text.
					switch (code) {
						case '0': current = class_2583.field_24360.method_10977(class_124.field_1074); break; // black
						case '1': current = class_2583.field_24360.method_10977(class_124.field_1058); break; // dark blue
						case '2': current = class_2583.field_24360.method_10977(class_124.field_1077); break; // dark green
						case '3': current = class_2583.field_24360.method_10977(class_124.field_1062); break; // dark aqua
						case '4': current = class_2583.field_24360.method_10977(class_124.field_1079); break; // dark red
						case '5': current = class_2583.field_24360.method_10977(class_124.field_1064); break; // dark purple
						case '6': current = class_2583.field_24360.method_10977(class_124.field_1065); break; // gold
						case '7': current = class_2583.field_24360.method_10977(class_124.field_1080); break; // gray
						case '8': current = class_2583.field_24360.method_10977(class_124.field_1063); break; // dark gray
						case '9': current = class_2583.field_24360.method_10977(class_124.field_1078); break; // blue
						case 'a': current = class_2583.field_24360.method_10977(class_124.field_1060); break; // green
						case 'b': current = class_2583.field_24360.method_10977(class_124.field_1075); break; // aqua
						case 'c': current = class_2583.field_24360.method_10977(class_124.field_1061); break; // red
						case 'd': current = class_2583.field_24360.method_10977(class_124.field_1076); break; // light purple
						case 'e': current = class_2583.field_24360.method_10977(class_124.field_1054); break; // yellow
						case 'f': current = class_2583.field_24360.method_10977(class_124.field_1068); break; // white
						case 'k': current = current.method_36141(true); break; // obfuscated
						case 'l': current = current.method_10982(true); break; // bold
						case 'm': current = current.method_36140(true); break; // strikethrough
						case 'n': current = current.method_30938(true); break; // underline
						case 'o': current = current.method_10978(true); break; // italic
						case 'r': current = class_2583.field_24360; break; // reset
						default: break;
					}
				}
			} else {
				segment.append(c);
			}
		}
		// Flushes the trailing text, since segments are otherwise emitted only when a '§' is
		// reached.
		if (segment.length() > 0) {
			result.method_10852(class_2561.method_43470(segment.toString()).method_10862(current));
		}
		return result;
	}

	// --- Helpers for RGB parsing ---
	private static String readFullFormatCode(String s, int idx) {
		// Возвращает полный код формата, начиная с '§', длина зависит от типа
		if (idx < 0 || idx >= s.length() || s.charAt(idx) != '§') return "";
		// Returns an empty string when idx is out of range, not on a '§', or on a '§' with nothing
		// after it.
		if (idx + 1 >= s.length()) return "";
		char code = Character.toLowerCase(s.charAt(idx + 1));
		// For 'x', the 14-character separator form is tried first, then the 8-character compact
		// form, and a bare "§x" is returned when neither matches.
		if (code == 'x') {
			// пытаемся как §x§R§R§G§G§B§B
			if (idx + 13 <= s.length()) {
				// формат: "§x" + 6 пар "§" + hex
				int pos = idx + 2; // после x
				StringBuilder b = new StringBuilder();
				b.append('§').append('x');
				boolean ok = true;
				for (int k = 0; k < 6; k++) {
					if (pos + 1 >= s.length()) { ok = false; break; }
					char mark = s.charAt(pos++);
					char hx = s.charAt(pos++);
					if (mark != '§' || !isHex(hx)) { ok = false; break; }
					b.append('§').append(hx);
				}
				if (ok) return b.toString();
			}
			// пытаемся как §xRRGGBB (x + 6 hex)
			if (idx + 8 <= s.length()) {
				boolean ok = true;
				for (int k = idx + 2; k < idx + 8; k++) {
					if (!isHex(s.charAt(k))) { ok = false; break; }
				}
				if (ok) return s.substring(idx, idx + 8);
			}
			return s.substring(idx, Math.min(idx + 2, s.length())); // просто §x
		}
		return s.substring(idx, Math.min(idx + 2, s.length())); // обычный код §?
	}

	/**
	 * Reads six '§'-digit pairs starting just after the 'x' and returns the six digits, or null if
	 * the string ends early or any marker or digit is wrong.
	 */
	private static String readRgbHexWithSeparators(String s, int iAfterX) {
		// iAfterX указывает на 'x'
		int pos = iAfterX + 1;
		StringBuilder hex = new StringBuilder(6);
		for (int k = 0; k < 6; k++) {
			if (pos + 1 >= s.length()) return null;
			if (s.charAt(pos) != '§') return null;
			char hx = s.charAt(pos + 1);
			if (!isHex(hx)) return null;
			hex.append(hx);
			pos += 2;
		}
		return hex.toString();
	}

	private static boolean isHex(char c) {
		// Lowercasing first makes both "A" and "a" count as hex digits.
		char h = Character.toLowerCase(c);
		return (h >= '0' && h <= '9') || (h >= 'a' && h <= 'f');
	}

	/**
	 * Удаляет активный цвет из строки активного форматирования
	 */
	private static void removeActiveColor(StringBuilder active) {
		// Ищем и удаляем последний цветовой код (RGB-код §x... или обычный цветовой код)
		int lastRgb = active.lastIndexOf("§x");
		int lastSimple = -1;
		// Ищем последний обычный цветовой код
		for (int i = active.length() - 2; i >= 0; i--) {
			if (active.charAt(i) == '§') {
				char type = Character.toLowerCase(active.charAt(i + 1));
				if ((type >= '0' && type <= '9') || (type >= 'a' && type <= 'f')) {
					lastSimple = i;
					break;
				}
			}
		}
		
		if (lastRgb >= 0 && (lastSimple < 0 || lastRgb > lastSimple)) {
			// Удаляем RGB код
			int end = lastRgb + 2; // после §x
			// Пропускаем до 6 пар маркеров §X
			int pairs = 0;
			// The removed span covers "§x" plus up to six following '§'-prefixed pairs, which is
			// the length of the separator form.
			while (end + 1 < active.length() && pairs < 6 && active.charAt(end) == '§') {
				end += 2; pairs++;
			}
			active.delete(lastRgb, Math.min(end, active.length()));
		} else if (lastSimple >= 0) {
			// Удаляем обычный цветовой код
			active.delete(lastSimple, Math.min(lastSimple + 2, active.length()));
		}
	}

	/**
	 * Blocking GET with 5-second connect and read timeouts, so it has to run off the client
	 * thread, as reloadAsync does.
	 */
	private static Result fetchStatus(String urlStr) {
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			int code = conn.getResponseCode();
			// A non-200 status returns null, while any other failure is rethrown unchecked;
			// reloadAsync treats both as the server being offline.
			if (code != 200) return null;
			try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				String json = sb.toString();
				Gson gson = new Gson();
				JsonObject root = gson.fromJson(json, JsonObject.class);
				Result r = new Result();
				// A missing uptime stays -1, which keeps the loading line up for the rest of the
				// 15-second window.
				r.uptimeSeconds = root.has("uptimeSeconds") ? root.get("uptimeSeconds").getAsLong() : -1;
				r.playersOnline = root.has("playersOnline") ? root.get("playersOnline").getAsInt() : 0;
				
				// Парсинг данных о сервере
				if (root.has("server") && root.get("server").isJsonObject()) {
					JsonObject s = root.getAsJsonObject("server");
					ServerDetails sd = new ServerDetails();
					sd.name = s.has("name") ? s.get("name").getAsString() : "";
					sd.bukkitVersion = s.has("bukkitVersion") ? s.get("bukkitVersion").getAsString() : "";
					sd.minecraftVersion = s.has("minecraftVersion") ? s.get("minecraftVersion").getAsString() : "";
					sd.version = s.has("version") ? s.get("version").getAsString() : "";
					sd.motd = s.has("motd") ? s.get("motd").getAsString() : "";
					sd.onlineMode = s.has("onlineMode") && s.get("onlineMode").getAsBoolean();
					sd.maxPlayers = s.has("maxPlayers") ? s.get("maxPlayers").getAsInt() : 0;
					sd.tps1m = s.has("tps1m") ? s.get("tps1m").getAsDouble() : Double.NaN;
					sd.tps5m = s.has("tps5m") ? s.get("tps5m").getAsDouble() : Double.NaN;
					sd.tps15m = s.has("tps15m") ? s.get("tps15m").getAsDouble() : Double.NaN;
					r.serverDetails = sd;
				}

				// Парсинг данных о мирах
				if (root.has("worlds") && root.get("worlds").isJsonArray()) {
					JsonArray arrW = root.getAsJsonArray("worlds");
					for (JsonElement we : arrW) {
						if (!we.isJsonObject()) continue;
						JsonObject wo = we.getAsJsonObject();
						WorldInfo wi = new WorldInfo();
						wi.name = wo.has("name") ? wo.get("name").getAsString() : "";
						wi.players = wo.has("players") ? wo.get("players").getAsInt() : 0;
						r.worlds.add(wi);
					}
				}
				
				if (root.has("players") && root.get("players").isJsonArray()) {
					JsonArray arr = root.getAsJsonArray("players");
					for (JsonElement el : arr) {
						if (!el.isJsonObject()) continue;
						JsonObject o = el.getAsJsonObject();
						// Missing player fields fall back to "unknown", 0 playtime, -1 session and
						// ping, and an empty UUID, matching the checks in method_25394.
						String name = o.has("name") ? o.get("name").getAsString() : "unknown";
						long play = o.has("playtimeSeconds") ? o.get("playtimeSeconds").getAsLong() : 0;
						long session = o.has("sessionSeconds") ? o.get("sessionSeconds").getAsLong() : -1;
						int ping = o.has("ping") ? o.get("ping").getAsInt() : -1;
						String uuid = o.has("uuid") ? o.get("uuid").getAsString() : "";
						r.players.add(new PlayerInfo(name, play, session, ping, uuid));
					}
				}
				return r;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Tries method_51439 first and falls back only when it throws NoSuchMethodError: shadowed text
	 * goes to method_27535, other text to a reflective drawText lookup with five parameters and
	 * then method_27535; other errors pass through to the caller.
	 */
	private static void drawTextSafe(class_332 context, class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
		try {
			context.method_51439(textRenderer, text, x, y, color, shadow);
		} catch (NoSuchMethodError e1) {
			try {
				if (shadow) {
					context.method_27535(textRenderer, text, x, y, color);
				} else {
					try {
						Method drawTextMethod = context.getClass().getMethod("drawText",
							class_327.class, 
							class_2561.class, 
							int.class, int.class, int.class);
						drawTextMethod.invoke(context, textRenderer, text, x, y, color);
					} catch (Exception e3) {
						context.method_27535(textRenderer, text, x, y, color);
					}
				}
			} catch (NoSuchMethodError e2) {
				try {
					// Last resort: the first public method whose name contains "drawText" and that
					// accepts the five arguments is used, methods that reject them are skipped,
					// and if none works a message goes to standard error and nothing is drawn.
					Method[] methods = context.getClass().getMethods();
					for (Method method : methods) {
						if (method.getName().contains("drawText") && method.getParameterCount() >= 5) {
							try {
								method.invoke(context, textRenderer, text, x, y, color);
								return;
							} catch (Exception e) {
								continue;
							}
						}
					}
					System.err.println("[VlastConnect] Не удалось найти совместимый метод рендеринга текста");
				} catch (Exception e3) {
					System.err.println("[VlastConnect] Критическая ошибка рендеринга текста: " + e3.getMessage());
				}
			}
		}
	}

	@Override
	public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
		// Фон уже нарисован в method_25394; базовый render вызывает этот метод ещё раз, а второй блюр за кадр бросает исключение
	}
}
