/*
 * Draws and drives a music player panel with four regions: a header with a search box, a tab
 * sidebar, a content area that draws whichever tab is selected, and a player bar with progress,
 * transport buttons and volume. Every render method lays out its coordinates from the same size
 * constants, and the click handlers rebuild those coordinates on their own, so a layout change on
 * one side must be copied to the other. Playback goes through the shared AudioPlayer. The Add and
 * Edit tabs import or rewrite tracks through TrackImportService and metadata.json in
 * config/music_player, and the Theme and Json tabs edit theme.json and metadata.json. Key and
 * character input go to the first focused field in a fixed priority order, and thumbnails and
 * lyrics are cached in static maps keyed by normalized absolute path.
 */
package com.example.musicplayer.screen;

import com.example.musicplayer.IngameMusicPlayer;
import com.example.musicplayer.audio.AudioPlayer;
import com.example.musicplayer.audio.MusicTrack;
import com.example.musicplayer.audio.TrackImportService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * All screen state lives in instance fields, so a new instance starts from the default tab, an
 * empty search and empty forms. Only the thumbnail and lyrics caches are static and outlive the
 * instance. Colors are reread from theme.json in method_25426.
 */
@Environment(EnvType.CLIENT)
public class MusicPlayerScreen extends class_437 {

	/**
	 * Pretty-printing Gson, used only when updateTrackMetadata rewrites metadata.json, so the file
	 * stays indented when the Json tab shows it.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Layout constants: a 32-pixel header, a 78-pixel player bar at the bottom and an 82-pixel
	 * sidebar on the left, with the content area taking the rest. Every click handler rebuilds its
	 * hit rectangles from these same numbers, so they must change together with the render code.
	 */
	private static final int SIDEBAR_WIDTH = 82;
	private static final int HEADER_HEIGHT = 32;
	private static final int PLAYER_BAR_HEIGHT = 78;
	private static final int ROW_HEIGHT = 24;
	private static final int PANEL_MARGIN = 12;
	/**
	 * Size bounds applied by updateLayoutSize. The minimums are still undercut when the window
	 * leaves less room than them.
	 */
	private static final int MIN_PANEL_WIDTH = 320;
	private static final int MAX_PANEL_WIDTH = 640;
	private static final int MIN_PANEL_HEIGHT = 228;
	private static final int MAX_PANEL_HEIGHT = 380;

	/**
	 * Working colors read by all drawing code. updateTheme copies them from the theme fields at
	 * the start of each method_25394 call and derives border, dim and row hover, so theme edits
	 * show on the next draw. Until the first such call they are all zero.
	 */
	private int COLOR_ROW_HOVER, COLOR_BORDER, COLOR_DIM, COLOR_PANEL, COLOR_CONTENT_BACKGROUND, COLOR_DARK, COLOR_ROW, COLOR_ACCENT, COLOR_HIGHLIGHT, COLOR_PICKER_PANEL, COLOR_PICKER_HOVER, COLOR_DROP_AREA, COLOR_TEXT, COLOR_MUTED;

	/**
	 * Static caches shared by every screen instance, all keyed by the absolute normalized path:
	 * the texture identifier, the pixel size used for aspect fitting, and the modification time
	 * that decides whether the image is loaded again.
	 */
	private static final Map<Path, class_2960> THUMBNAIL_TEXTURES = new HashMap<>();
	private static final Map<Path, int[]> THUMBNAIL_SIZES = new HashMap<>();
	private static final Map<Path, Long> THUMBNAIL_LAST_MODIFIED = new HashMap<>();
	/**
	 * Lyrics text cache, its modification times, and the earliest time each path may be checked on
	 * disk again. readLyricsFile fills all three and forgetLyrics clears all three together.
	 */
	private static final Map<Path, String> LYRICS_CACHE = new HashMap<>();
	private static final Map<Path, Long> LYRICS_LAST_MODIFIED = new HashMap<>();
	private static final Map<Path, Long> LYRICS_NEXT_CHECK = new HashMap<>();
	/**
	 * Minimum gap between disk checks for one lyrics file. readLyricsFile is reached from drawing
	 * code on every draw, so without this each draw would stat the file.
	 */
	private static final long LYRICS_CHECK_INTERVAL_MS = 1000L;
	/**
	 * Width of the line-number gutter in the Json editor. The renderer and the click-to-cursor
	 * mapping both use it.
	 */
	private static final int LINE_NUMBER_WIDTH = 28;

	private final AudioPlayer audioPlayer;
	/**
	 * Current panel size. updateLayoutSize overwrites it before drawing, clicks, scrolling and
	 * volume drags, so these starting values matter only until the first such call.
	 */
	private int backgroundWidth = 480;
	private int backgroundHeight = 276;

	/**
	 * Library scroll in whole rows. renderTrackList recomputes maxScroll and the wheel handler
	 * then reads it, so wheel input uses the limit from the last draw.
	 */
	private int scrollOffset = 0;
	private int maxScroll = 0;
	private Tab selectedTab = Tab.LIBRARY;
	private String searchQuery = "";
	private boolean searchFocused = false;
	private boolean volumeDragging = false;
	private int sidebarScrollOffset = 0;
	/**
	 * Animated sidebar scroll. Each draw moves it 28 percent of the way toward
	 * sidebarScrollOffset.
	 */
	private float sidebarVisualScrollOffset = 0.0F;
	/**
	 * Timestamps for the opening slide-in and for the tab-change highlight and shade. method_25426
	 * resets both.
	 */
	private long screenOpenedAt = System.currentTimeMillis();
	private long tabChangedAt = System.currentTimeMillis();
	/**
	 * Smoothed copies of playback progress and volume that the bars draw, so a seek or volume
	 * click animates instead of jumping.
	 */
	private float animatedProgress = 0.0f;
	private float animatedVolume = 0.75f;

	/**
	 * Add tab form state: the dropped files, the text fields, the focused field (-1 none, 0 title,
	 * 1 artist, 2 lyrics), and a status message shown for four seconds after addMessageTime.
	 */
	private Path addDroppedAudioPath;
	private Path addDroppedCoverPath;
	private Path addDroppedLyricsPath;
	private String addTitle = "";
	private String addArtist = "";
	private String addLyricsText = "";
	private boolean addLyricsSelectAll = false;
	private int addFocusedField = -1;
	private String addMessage = "";
	private long addMessageTime = 0L;

	/**
	 * Edit tab state. editSelectedTrackIndex indexes the unfiltered playlist, or is -1 for none.
	 * The removed flags mark a cover or lyrics to drop on save and keep the old path out of the
	 * form until then. Focus codes are the same as on the Add tab.
	 */
	private int editSelectedTrackIndex = -1;
	private int editScrollOffset = 0;
	private Path editCoverPath;
	private boolean editCoverRemoved = false;
	private Path editLyricsPath;
	private String editLyricsText = "";
	private boolean editLyricsSelectAll = false;
	private boolean editLyricsRemoved = false;
	private String editTitle = "";
	private String editArtist = "";
	private int editFocusedField = -1;
	private String editMessage = "";
	private long editMessageTime = 0L;

	/**
	 * Pixel scroll offsets for the Info and Theme tabs. The wheel handler only floors them at
	 * zero, and the render pass applies the upper limit.
	 */
	private int infoScrollOffset = 0;
	private int customizeScrollOffset = 0;

	@Environment(EnvType.CLIENT)
	private enum Tab {
		/**
		 * Declaration order sets the sidebar order and each tab's 34-pixel slot, which
		 * handleSidebarClick and getSidebarMaxScroll depend on.
		 */
		LIBRARY("Library"),
		NOW_PLAYING("Playing"),
		ADD("Add"),
		EDIT("Edit"),
		CUSTOMIZE("Theme"),
		METADATA("Json"),
		INFO("Info");

		private final String label;

		Tab(String label) {
			this.label = label;
		}
	}

	/**
	 * Binds the screen to the AudioPlayer singleton. Every playback value shown is read from that
	 * object, not stored here.
	 */
	public MusicPlayerScreen(class_2561 title) {
		super(title);
		this.audioPlayer = AudioPlayer.getInstance();
	}

	@Override
	protected void method_25426() {
		super.method_25426();
		// Colors are reloaded from theme.json and the intro and tab animations restart. Smoothed
		// progress, volume and sidebar scroll are snapped to their real values so nothing slides
		// in from an old value.
		loadTheme();
		screenOpenedAt = System.currentTimeMillis();
		tabChangedAt = screenOpenedAt;
		animatedProgress = audioPlayer.getProgress();
		animatedVolume = audioPlayer.getVolume();
		sidebarVisualScrollOffset = sidebarScrollOffset;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// Colors and panel size are refreshed before anything is drawn, because every renderer
		// below reads the COLOR fields and backgroundWidth/backgroundHeight.
		updateTheme();
		updateLayoutSize();
		animatedProgress = approach(animatedProgress, audioPlayer.getProgress(), 0.18f);
		animatedVolume = approach(animatedVolume, audioPlayer.getVolume(), 0.20f);
		// The intro eases over 260 ms while the panel rises from 10 pixels below its place.
		// Halfway through, easeOutCubic gives 0.875, so the offset is round(1.25) = 1 pixel.
		float intro = easeOutCubic(animationProgress(screenOpenedAt, 260L));
		int x = getPanelX();
		int y = getPanelY() + Math.round((1.0f - intro) * 10.0f);

		// Order matters: background first, then header, sidebar, content and player bar, so later
		// parts cover earlier ones.
		drawPanelBackground(context, x, y);
		renderHeader(context, x, y);
		renderSidebar(context, x, y, mouseX, mouseY);
		renderMainContent(context, x, y, mouseX, mouseY);
		renderPlayerBar(context, x, y, mouseX, mouseY);
		// A dark veil over the whole panel fades out during the intro. At open its alpha is 55
		// percent of the dark color's alpha, and it is skipped once intro reaches 1.
		if (intro < 1.0f) {
			context.method_25294(x, y, x + backgroundWidth, y + backgroundHeight, withAlpha(COLOR_DARK, (1.0f - intro) * 0.55f));
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	private void updateTheme() {
		// Copies the eleven theme values. Border is the row color moved 22 percent toward text,
		// dim is the dark color moved 40 percent toward text, and row hover reuses picker hover.
		COLOR_PANEL = themePanel; COLOR_CONTENT_BACKGROUND = themeContentBackground; COLOR_DARK = themeDark; COLOR_ROW = themeRow; COLOR_ACCENT = themeAccent; COLOR_HIGHLIGHT = themeHighlight; COLOR_PICKER_PANEL = themePickerPanel; COLOR_PICKER_HOVER = themePickerHover; COLOR_DROP_AREA = themeDropArea; COLOR_TEXT = themeText; COLOR_MUTED = themeMuted;
		COLOR_ROW_HOVER = themePickerHover; COLOR_BORDER = blendColor(themeRow, themeText, 0.22f); COLOR_DIM = blendColor(themeDark, themeText, 0.40f);
	}

	/**
	 * Sizes the panel to the space left after a 12-pixel margin on each side, clamps it to the min
	 * and max constants, then shrinks it again if that space is below the minimum. With
	 * field_22789 at 400, 376 is left and used as is. At 300, 276 is left, raised to the minimum
	 * 320 and then cut back to 276. Below 284 the available width floors at 260, so the panel can
	 * be wider than that value.
	 */
	private void updateLayoutSize() {
		int availableWidth = Math.max(260, this.field_22789 - PANEL_MARGIN * 2);
		int availableHeight = Math.max(190, this.field_22790 - PANEL_MARGIN * 2);
		this.backgroundWidth = Math.min(MAX_PANEL_WIDTH, Math.max(MIN_PANEL_WIDTH, availableWidth));
		this.backgroundHeight = Math.min(MAX_PANEL_HEIGHT, Math.max(MIN_PANEL_HEIGHT, availableHeight));
		if (this.backgroundWidth > availableWidth) this.backgroundWidth = availableWidth;
		if (this.backgroundHeight > availableHeight) this.backgroundHeight = availableHeight;
	}

	/**
	 * Centers the panel but never puts it closer than the margin to the top or left, so an
	 * oversized panel spills over the right and bottom instead.
	 */
	private int getPanelX() { return Math.max(PANEL_MARGIN, (this.field_22789 - backgroundWidth) / 2); }
	private int getPanelY() { return Math.max(PANEL_MARGIN, (this.field_22790 - backgroundHeight) / 2); }

	private void drawPanelBackground(class_332 context, int x, int y) {
		context.method_25294(x, y, x + backgroundWidth, y + backgroundHeight, COLOR_PANEL);
		// The top edge pulses up to 18 percent toward the accent. The other three edges use the
		// plain border color.
		int animatedBorder = blendColor(COLOR_BORDER, COLOR_ACCENT, softPulse(0.18f));
		context.method_25294(x - 1, y - 1, x + backgroundWidth + 1, y, animatedBorder);
		context.method_25294(x - 1, y + backgroundHeight, x + backgroundWidth + 1, y + backgroundHeight + 1, COLOR_BORDER);
		context.method_25294(x - 1, y, x, y + backgroundHeight, COLOR_BORDER);
		context.method_25294(x + backgroundWidth, y, x + backgroundWidth + 1, y + backgroundHeight, COLOR_BORDER);
	}

	private void renderHeader(class_332 context, int x, int y) {
		context.method_25294(x, y, x + backgroundWidth, y + HEADER_HEIGHT, COLOR_DARK);
		// The title uses the accent only when its brightness differs from the dark header by at
		// least 70. Otherwise it is black or white.
		context.method_51433(field_22793, "In-Game Music Player", x + 10, y + 11, readableAccentOn(COLOR_DARK), true);

		// Position and width come from the same getters handleSearchClick uses. The 16-pixel
		// height is repeated there.
		int searchBoxX = getSearchBoxX(x), searchBoxY = getSearchBoxY(y), searchBoxWidth = getSearchBoxWidth(), searchBoxHeight = 16;
		context.method_25294(searchBoxX, searchBoxY, searchBoxX + searchBoxWidth, searchBoxY + searchBoxHeight, searchFocused ? COLOR_PICKER_HOVER : COLOR_ROW);
		context.method_25294(searchBoxX, searchBoxY, searchBoxX + searchBoxWidth, searchBoxY + 1, searchFocused ? COLOR_ACCENT : COLOR_BORDER);
		String displayText = searchQuery.isEmpty() ? "Search" : searchQuery;
		int textColor = searchQuery.isEmpty() ? COLOR_DIM : COLOR_TEXT;
		// Text is shortened to the box width less 8 pixels of padding. The cursor is placed after
		// the shortened text, so for a long query it appears after the dots.
		String shown = trim(displayText, searchBoxWidth - 8);
		context.method_51433(field_22793, shown, searchBoxX + 4, searchBoxY + 4, textColor, false);
		if (searchFocused) {
			// The cursor shows for the first 500 ms of each second counted from cursorBlinkStart.
			// Input handlers reset that time, so the cursor is visible right after typing.
			boolean cursorVisible = (System.currentTimeMillis() - cursorBlinkStart) % 1000 < 500;
			if (cursorVisible) {
				int cursorX;
				if (searchQuery.isEmpty()) {
					cursorX = searchBoxX + 4;
				} else {
					cursorX = searchBoxX + 4 + field_22793.method_1727(shown);
				}
				context.method_51433(field_22793, "|", cursorX, searchBoxY + 4, COLOR_TEXT, false);
			}
		}
	}

	private void renderSidebar(class_332 context, int x, int y, int mouseX, int mouseY) {
		// The sidebar spans the space between header and player bar. The target scroll is clamped
		// here because the panel height may have changed since the last scroll.
		int sidebarY = y + HEADER_HEIGHT, sidebarHeight = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
		context.method_25294(x, sidebarY, x + SIDEBAR_WIDTH, sidebarY + sidebarHeight, COLOR_DARK);
		int maxSidebarScroll = getSidebarMaxScroll();
		sidebarScrollOffset = Math.max(0, Math.min(sidebarScrollOffset, maxSidebarScroll));
		sidebarVisualScrollOffset = approach(sidebarVisualScrollOffset, sidebarScrollOffset, 0.28f);
		context.method_44379(x, sidebarY, x + SIDEBAR_WIDTH, sidebarY + sidebarHeight);

		// Tabs are 28 pixels tall on a 34-pixel pitch, starting 8 pixels down. With a 166-pixel
		// sidebar the 7 tabs need 8 + 7*34 = 246 pixels, leaving 80 pixels of scroll.
		int tabY = sidebarY + 8 - Math.round(sidebarVisualScrollOffset);
		float tabEase = easeOutCubic(animationProgress(tabChangedAt, 210L));
		for (Tab tab : Tab.values()) {
			// Tabs outside the sidebar are skipped for drawing and hover, but tabY still advances
			// so later tabs keep their slots.
			boolean visible = tabY + 28 >= sidebarY && tabY <= sidebarY + sidebarHeight;
			boolean selected = tab == selectedTab;
			boolean hovered = visible && mouseX >= x && mouseX <= x + SIDEBAR_WIDTH && mouseY >= tabY && mouseY <= tabY + 28;
			// For 210 ms after a tab change, the selected tab fades from the hover color to the
			// highlight, and its stripe and label slide 9 pixels left into place.
			int bgColor = selected ? blendColor(COLOR_ROW_HOVER, COLOR_HIGHLIGHT, tabEase) : (hovered ? COLOR_ROW_HOVER : COLOR_DARK);
			int textColor = selected ? readableTextOn(bgColor) : (hovered ? 0xFFBBBBBB : COLOR_MUTED);
			if (visible) {
				int slide = selected ? Math.round((1.0f - tabEase) * 9.0f) : 0;
				context.method_25294(x + 6 + slide, tabY, x + SIDEBAR_WIDTH - 6, tabY + 28, bgColor);
				if (selected) context.method_25294(x + 6 + slide, tabY, x + 9 + slide, tabY + 28, textColor);
				context.method_51433(field_22793, tab.label, x + 12 + slide, tabY + 10, textColor, false);
			}
			tabY += 34;
		}
		context.method_44380();

		if (maxSidebarScroll > 0) {
			int trackX = x + SIDEBAR_WIDTH - 4;
			// Thumb height is visible over total height, at least 16. For 166 visible and 80 of
			// scroll it is 166*166/246 = 112, and it travels the remaining 54 pixels as the offset
			// goes from 0 to 80.
			int thumbHeight = Math.max(16, sidebarHeight * sidebarHeight / (sidebarHeight + maxSidebarScroll));
			int thumbY = sidebarY + (int) ((sidebarHeight - thumbHeight) * ((float) sidebarScrollOffset / maxSidebarScroll));
			context.method_25294(trackX, sidebarY, trackX + 2, sidebarY + sidebarHeight, COLOR_BORDER);
			context.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbHeight, COLOR_ACCENT);
		}
	}

	private void renderMainContent(class_332 context, int x, int y, int mouseX, int mouseY) {
		int contentX = x + SIDEBAR_WIDTH, contentY = y + HEADER_HEIGHT;
		int contentWidth = backgroundWidth - SIDEBAR_WIDTH, contentHeight = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
		context.method_25294(contentX, contentY, contentX + contentWidth, contentY + contentHeight, COLOR_CONTENT_BACKGROUND);
		// A RuntimeException from any tab's renderer is logged and replaced by a message, so the
		// player bar drawn afterwards still appears.
		try {
			switch (selectedTab) {
				case LIBRARY -> renderTrackList(context, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
				case NOW_PLAYING -> {
					// Only Now Playing is wrapped in the method_44379/method_44380 pair here. The
					// other tabs call that pair inside their own renderers, if at all.
					context.method_44379(contentX, contentY, contentX + contentWidth, contentY + contentHeight);
					renderNowPlaying(context, contentX, contentY, contentWidth, contentHeight);
					context.method_44380();
				}
				case ADD -> renderAddTrack(context, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
				case EDIT -> renderEditTrack(context, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
				case CUSTOMIZE -> renderCustomize(context, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
				case METADATA -> renderMetadata(context, contentX, contentY, contentWidth, contentHeight, mouseX, mouseY);
				case INFO -> renderInfo(context, contentX, contentY, contentWidth, contentHeight);
			}
			// After a tab switch the content area is shaded with up to 45 percent of the dark
			// color for 180 ms, fading out along the ease curve.
			float transitionShade = 1.0f - easeOutCubic(animationProgress(tabChangedAt, 180L));
			if (transitionShade > 0.0f) {
				context.method_25294(contentX, contentY, contentX + contentWidth, contentY + contentHeight, withAlpha(COLOR_DARK, transitionShade * 0.45f));
			}
		} catch (RuntimeException exception) {
			IngameMusicPlayer.LOGGER.error("Music player screen failed to render tab {}", selectedTab, exception);
			drawCenteredText(context, "Could not render this tab", contentX, contentY + contentHeight / 2 - 6, contentWidth, COLOR_DIM);
		}
	}

	private void renderTrackList(class_332 context, int x, int y, int width, int height, int mouseX, int mouseY) {
		// Rows come from the search-filtered list. visibleRows is the content height divided by
		// 24, at least 1.
		List<MusicTrack> tracks = getFilteredTracks();
		int visibleRows = Math.max(1, height / ROW_HEIGHT);
		// With 20 tracks and a height of 166, 6 rows fit and maxScroll is 14. scrollOffset is
		// clamped because filtering or resizing can shrink the list below the old offset.
		maxScroll = Math.max(0, tracks.size() - visibleRows);
		scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

		// The artist column starts 56 percent of the way across, at least 128 pixels in. In a
		// 398-pixel content area it sits 222 pixels in, and durations start 46 pixels from the
		// right edge.
		int artistX = x + Math.max(128, width * 56 / 100);
		int durationX = x + width - 46;
		int titleMaxWidth = Math.max(72, artistX - x - 54);
		int artistMaxWidth = Math.max(48, durationX - artistX - 8);
		context.method_51433(field_22793, "Title", x + 10, y + 8, COLOR_MUTED, false);
		context.method_51433(field_22793, "Artist", artistX, y + 8, COLOR_MUTED, false);
		context.method_25294(x + 8, y + 20, x + width - 8, y + 21, COLOR_BORDER);

		int listY = y + 24, listHeight = height - 24;
		context.method_44379(x, listY, x + width, y + height);
		// Rows start scrollOffset rows above the list top. Each row is drawn only if it overlaps
		// the list area, but rowY advances for every track.
		int rowY = listY - scrollOffset * ROW_HEIGHT;
		for (int i = 0; i < tracks.size(); i++) {
			MusicTrack track = tracks.get(i);
			if (rowY + ROW_HEIGHT >= listY && rowY <= y + height) {
				boolean hovered = mouseX >= x + 6 && mouseX <= x + width - 6 && mouseY >= rowY && mouseY <= rowY + ROW_HEIGHT;
				boolean current = audioPlayer.isCurrentTrack(track);
				// The current track's row takes the accent with each channel divided by 5, so
				// 0x1DB954 gives 0xFF052510.
				int ar = ((themeAccent >> 16) & 0xFF) / 5, ag = ((themeAccent >> 8) & 0xFF) / 5, ab = (themeAccent & 0xFF) / 5;
				int activeRowColor = 0xFF000000 | (ar << 16) | (ag << 8) | ab;
				int rowColor = current ? activeRowColor : (hovered ? COLOR_ROW_HOVER : COLOR_ROW);
				context.method_25294(x + 6, rowY, x + width - 6, rowY + ROW_HEIGHT - 2, rowColor);
				if (hovered && !current) context.method_25294(x + 6, rowY, x + width - 6, rowY + 1, withAlpha(COLOR_ACCENT, 0.22f));
				if (current) {
					int pulseColor = blendColor(COLOR_ACCENT, COLOR_TEXT, softPulse(0.18f));
					context.method_25294(x + 6, rowY, x + 9, rowY + ROW_HEIGHT - 2, pulseColor);
					if (audioPlayer.isPlaying()) drawPlayingIndicator(context, x + 14, rowY + 7);
				}
				// While the current track plays, its title moves 16 pixels right to clear the
				// animated bars.
				int titleX = current && audioPlayer.isPlaying() ? x + 30 : x + 14;
				context.method_51433(field_22793, trim(track.getTitle(), titleMaxWidth), titleX, rowY + 7, current ? COLOR_ACCENT : COLOR_TEXT, false);
				context.method_51433(field_22793, trim(track.getArtist(), artistMaxWidth), artistX, rowY + 7, 0xFFBBBBBB, false);
				context.method_51433(field_22793, formatOptionalTime(track.getDuration()), durationX, rowY + 7, COLOR_MUTED, false);
			}
			rowY += ROW_HEIGHT;
		}
		context.method_44380();

		// The empty-list text depends on whether a search is active.
		if (tracks.isEmpty()) {
			String message = searchQuery.isEmpty() ? "No OGG tracks found in config/music_player" : "No tracks match your search";
			drawCenteredText(context, message, x, y + 58, width, COLOR_DIM);
		}
		if (maxScroll > 0) renderScrollBar(context, x + width - 5, listY, listHeight);
	}

	/**
	 * Thumb size is view squared over total height, at least 16. Its position is infoScrollOffset
	 * over the scroll range, with the range floored at 1 so the division cannot be by zero.
	 */
	private void renderInfoScrollBar(class_332 context, int x, int y, int viewHeight, int totalHeight) {
		context.method_25294(x, y, x + 2, y + viewHeight, COLOR_BORDER);
		int thumbHeight = Math.max(16, viewHeight * viewHeight / totalHeight);
		int thumbY = y + (int) ((viewHeight - thumbHeight) * ((float) infoScrollOffset / Math.max(1, totalHeight - viewHeight)));
		context.method_25294(x, thumbY, x + 2, thumbY + thumbHeight, COLOR_ACCENT);
	}


	/**
	 * Called only when maxScroll is above zero, which the division below relies on. Thumb height
	 * is height times visible rows over total rows: 142 pixels, 5 rows and maxScroll 10 give
	 * 142*5/15 = 47.
	 */
	private void renderScrollBar(class_332 context, int x, int y, int height) {
		context.method_25294(x, y, x + 2, y + height, COLOR_BORDER);
		int thumbHeight = Math.max(16, height * (height / ROW_HEIGHT) / (maxScroll + height / ROW_HEIGHT));
		int thumbY = y + (int) ((height - thumbHeight) * ((float) scrollOffset / maxScroll));
		context.method_25294(x, thumbY, x + 2, thumbY + thumbHeight, COLOR_ACCENT);
	}

	private void renderNowPlaying(class_332 context, int x, int y, int width, int height) {
		MusicTrack current = audioPlayer.getCurrentTrack();
		if (current == null) { drawCenteredText(context, "Nothing playing", x, y + height / 2 - 5, width, COLOR_DIM); return; }

		String title = safeText(current.getTitle(), "Unknown Track");
		String artist = safeText(current.getArtist(), "Unknown Artist");
		boolean playing = audioPlayer.isPlaying();
		float trackDuration = audioPlayer.getDuration();

		// The cover box is 38 percent of the width, at least 150, but no more than the height less
		// 24, and never below 96. Width 398 and height 166 give min(142, 151) = 142.
		int boxSize = Math.min(height - 24, Math.max(150, width * 38 / 100));
		boxSize = Math.max(96, boxSize);
		int boxX = x + 8, boxY = y + 8;
		context.method_25294(boxX, boxY, boxX + boxSize, boxY + boxSize, COLOR_ROW);
		context.method_25294(boxX, boxY, boxX + boxSize, boxY + 3, COLOR_ACCENT);
		// When the cover cannot be drawn, the box shows the play state instead.
		if (!drawThumbnail(context, current, boxX, boxY, boxSize)) drawCenteredText(context, playing ? "PLAYING" : "PAUSED", boxX, boxY + boxSize / 2 - 14, boxSize, playing ? COLOR_ACCENT : COLOR_MUTED);

		int textX = boxX + boxSize + 16;
		int textMaxWidth = x + width - textX - 12;
		int ty = boxY + 12;
		// If fewer than 100 pixels remain beside the cover, the text block moves below it and
		// takes the full width.
		if (textMaxWidth < 100) { textX = x + 8; textMaxWidth = width - 16; ty = boxY + boxSize + 10; }

		int lineH = 20;
		// A new title restarts the marquee clock shared by title and artist and resets the lyrics
		// scroll, so a track change starts the lyrics from the top.
		if (!title.equals(lastMarqueeTitle)) { lastMarqueeTitle = title; marqueeStartTime = System.currentTimeMillis(); playingLyricsScrollOffset = 0; }
		int titleW = field_22793.method_1727(title);
		if (titleW <= textMaxWidth) {
			context.method_51433(field_22793, title, textX, ty, COLOR_TEXT, true);
		} else {
			// Marquee for text wider than the space: hold 2 s, scroll one pixel per 40 ms, hold 2
			// s at the end, repeat. For 200-pixel text in 150 pixels, scrollPx is 58 and a cycle
			// lasts 4000 + 2320 = 6320 ms. At phase 3000 the offset is 1000/40 = 25 pixels.
			long elapsed = System.currentTimeMillis() - marqueeStartTime;
			int pauseMs = 2000, scrollPx = titleW - textMaxWidth + 8;
			int cycleDuration = pauseMs * 2 + scrollPx * 40;
			int phase = (int) (elapsed % cycleDuration);
			int offset = phase < pauseMs ? 0 : (phase < pauseMs + scrollPx * 40 ? (phase - pauseMs) / 40 : scrollPx);
			context.method_44379(textX, ty - 1, textX + textMaxWidth, ty + lineH + 1);
			context.method_51433(field_22793, title, textX - offset, ty, COLOR_TEXT, true);
			context.method_44380();
		}
		ty += lineH + 6;
		int artistW = field_22793.method_1727(artist);
		if (artistW <= textMaxWidth) {
			context.method_51433(field_22793, artist, textX, ty, 0xFFCCCCCC, false);
		} else {
			// Same marquee for the artist, timed from the same start as the title but with its own
			// scroll length.
			long elapsed = System.currentTimeMillis() - marqueeStartTime;
			int pauseMs = 2000, scrollPx = artistW - textMaxWidth + 8;
			int cycleDuration = pauseMs * 2 + scrollPx * 40;
			int phase = (int) (elapsed % cycleDuration);
			int offset = phase < pauseMs ? 0 : (phase < pauseMs + scrollPx * 40 ? (phase - pauseMs) / 40 : scrollPx);
			context.method_44379(textX, ty - 1, textX + textMaxWidth, ty + lineH + 1);
			context.method_51433(field_22793, artist, textX - offset, ty, 0xFFCCCCCC, false);
			context.method_44380();
		}
		ty += lineH + 4;
		context.method_51433(field_22793, playing ? "Status: playing" : "Status: paused", textX, ty, COLOR_MUTED, false);
		ty += lineH;
		context.method_51433(field_22793, "Length: " + formatTime(trackDuration), textX, ty, COLOR_MUTED, false);
		ty += lineH + 4;

		// Lyrics take the height left under the text lines. The panel is skipped when fewer than
		// 34 pixels remain.
		int lyricsH = y + height - ty - 6;
		if (lyricsH >= 34) renderLyricsPanel(context, current, textX, ty, textMaxWidth, lyricsH);
	}

	private static final int INFO_LINE_HEIGHT = 10;

	/**
	 * Lays out the Info tab in either of two passes. With draw false nothing touches context,
	 * which may then be null, and only the returned height is used. Every drawing call is guarded
	 * by draw while the ly arithmetic always runs, so both passes give the same positions and
	 * renderInfo's scroll range matches what is drawn.
	 */
	private int buildInfoLines(class_332 context, int x, int y, int width, boolean draw) {
		List<MusicTrack> tracks = audioPlayer.getPlaylist();
		int lx = x + 12;
		int lh = INFO_LINE_HEIGHT;
		int sh = 4;
		int ly = y + 8;

		if (draw) context.method_51433(field_22793, "Library", lx, ly, COLOR_ACCENT, true);
		ly += lh + sh;
		if (draw) context.method_51433(field_22793, "Tracks found: " + tracks.size(), lx, ly, 0xFFBBBBBB, false);
		ly += lh;
		if (draw) context.method_51433(field_22793, "Folder: config/music_player", lx, ly, 0xFFBBBBBB, false);
		ly += lh;
		if (draw) context.method_51433(field_22793, "Format: OGG Vorbis / MP3", lx, ly, 0xFFBBBBBB, false);
		ly += lh;
		if (draw) context.method_51433(field_22793, "Audio output: system default", lx, ly, 0xFFBBBBBB, false);
		ly += lh + 8;
		if (draw) context.method_25294(lx, ly, x + width - 12, ly + 1, COLOR_BORDER);
		ly += 6;

		if (draw) context.method_51433(field_22793, "How to Use the Metadata Editor", lx, ly, COLOR_ACCENT, true);
		ly += lh + sh;
		if (draw) context.method_51433(field_22793, "Give your tracks titles, artists, cover art, and lyrics", lx, ly, 0xFFBBBBBB, false);
		ly += lh;
		if (draw) context.method_51433(field_22793, "instead of showing raw filenames.", lx, ly, 0xFFBBBBBB, false);
		ly += lh + sh;

		if (draw) context.method_51433(field_22793, "JSON structure example:", lx, ly, COLOR_TEXT, true);
		ly += lh + 2;
		int blockX = lx;
		int blockW = width - 24;
		// The JSON sample draws 10 lines, and blockH must stay in step with that count.
		int blockLines = 10;
		int blockH = blockLines * lh + 4;
		if (draw) {
			context.method_25294(blockX, ly, blockX + blockW, ly + blockH, 0xFF0D0D0D);
			context.method_25294(blockX, ly, blockX + blockW, ly + 1, COLOR_BORDER);
			context.method_25294(blockX, ly + blockH - 1, blockX + blockW, ly + blockH, COLOR_BORDER);
			int jx = blockX + 4, jy = ly + 3;
			context.method_51433(field_22793, "{", jx, jy, 0xFFFFFFFF, false); jy += lh;
			context.method_51433(field_22793, "  \"tracks\": {", jx, jy, 0xFFFFFFFF, false); jy += lh;
			context.method_51433(field_22793, "    \"song.ogg\": {", jx, jy, 0xFF88CC88, false); jy += lh;
			context.method_51433(field_22793, "      \"title\": \"My Song\",", jx, jy, 0xFFFFCC88, false); jy += lh;
			context.method_51433(field_22793, "      \"artist\": \"Artist\",", jx, jy, 0xFFFFCC88, false); jy += lh;
			context.method_51433(field_22793, "      \"thumbnail\": \"covers/img.png\",", jx, jy, 0xFFFFCC88, false); jy += lh;
			context.method_51433(field_22793, "      \"lyrics\": \"lyrics/song.txt\"", jx, jy, 0xFFFFCC88, false); jy += lh;
			context.method_51433(field_22793, "    }", jx, jy, 0xFFFFFFFF, false); jy += lh;
			context.method_51433(field_22793, "  }", jx, jy, 0xFFFFFFFF, false); jy += lh;
			context.method_51433(field_22793, "}", jx, jy, 0xFFFFFFFF, false);
		}
		ly += blockH + sh;

		if (draw) context.method_51433(field_22793, "Rules:", lx, ly, COLOR_TEXT, true);
		ly += lh + 2;
		if (draw) context.method_51433(field_22793, "1. File name MUST include .ogg or .mp3 extension", lx, ly, 0xFFBBBBBB, false); ly += lh;
		if (draw) context.method_51433(field_22793, "   Correct: song.ogg / song.mp3   Wrong: song", lx, ly, COLOR_MUTED, false); ly += lh + 2;
		if (draw) context.method_51433(field_22793, "2. Everything is case-sensitive.", lx, ly, 0xFFBBBBBB, false); ly += lh + 2;
		if (draw) context.method_51433(field_22793, "3. Paths are relative to config/music_player", lx, ly, 0xFFBBBBBB, false); ly += lh;
		if (draw) context.method_51433(field_22793, "   Covers: covers/image.png", lx, ly, COLOR_MUTED, false); ly += lh;
		if (draw) context.method_51433(field_22793, "   Lyrics: lyrics/song.txt", lx, ly, COLOR_MUTED, false); ly += lh + 2;
		if (draw) context.method_51433(field_22793, "4. Press SAVE to apply changes.", lx, ly, 0xFFBBBBBB, false);
		ly += lh + 12;

		// Returns the height relative to the y passed in. renderInfo measures with y set to 0.
		return ly - y;
	}

	private void renderInfo(class_332 context, int x, int y, int width, int height) {
		// Measures first so the scroll can be clamped to total minus visible height, then draws
		// shifted up by the offset.
		int totalHeight = buildInfoLines(null, x, 0, width, false);
		int maxInfoScroll = Math.max(0, totalHeight - height);
		infoScrollOffset = Math.max(0, Math.min(infoScrollOffset, maxInfoScroll));

		context.method_44379(x, y, x + width, y + height);
		buildInfoLines(context, x, y - infoScrollOffset, width, true);
		context.method_44380();

		if (maxInfoScroll > 0) {
			renderInfoScrollBar(context, x + width - 5, y, height, totalHeight);
		}
	}

	private static final int EDITOR_LINE_HEIGHT = 10;
	private static final int BREADCRUMB_H = 12;

	/**
	 * The text area starts 3 pixels below the 12-pixel breadcrumb bar. renderMetadata and
	 * handleMetadataClick both use this.
	 */
	private int getEditorContentTop(int editorTop) {
		return editorTop + BREADCRUMB_H + 3;
	}

	private void renderCustomize(class_332 context, int x, int y, int width, int height, int mouseX, int mouseY) {
		// Same two-pass scheme as the Info tab, except that the measuring pass receives the real
		// context and still draws nothing.
		int totalHeight = buildCustomizeLines(context, x, y, width, height, mouseX, mouseY, false);
		int maxCustomizeScroll = Math.max(0, totalHeight - height);
		customizeScrollOffset = Math.max(0, Math.min(customizeScrollOffset, maxCustomizeScroll));
		context.method_44379(x, y, x + width, y + height);
		buildCustomizeLines(context, x, y - customizeScrollOffset, width, height, mouseX, mouseY, true);
		context.method_44380();
		if (maxCustomizeScroll > 0) {
			int thumbHeight = Math.max(16, height * height / totalHeight);
			int thumbY = y + (int) ((height - thumbHeight) * ((float) customizeScrollOffset / Math.max(1, totalHeight - height)));
			context.method_25294(x + width - 5, y, x + width - 3, y + height, COLOR_BORDER);
			context.method_25294(x + width - 5, thumbY, x + width - 3, thumbY + thumbHeight, COLOR_ACCENT);
		}
	}

	/**
	 * Draws or measures the customize screen. Same layout is used for both passes
	 * so click targets stay aligned. Returns total content height.
	 */
	private int buildCustomizeLines(class_332 context, int x, int y, int width, int height, int mouseX, int mouseY, boolean draw) {
		// Three 14-pixel heading lines put the presets 52 pixels below the top.
		// handleCustomizeClick and isOverThemePresetPicker hardcode this as 10+14+14+14.
		int lx = x + 12, ly = y + 10, fieldW = 80, fieldH = 14, rowH = 22;
		if (draw) context.method_51433(field_22793, "Theme Customization", lx, ly, COLOR_ACCENT, true); ly += 14;
		if (draw) context.method_51433(field_22793, "Edit hex color codes below (without #)", lx, ly, COLOR_MUTED, false); ly += 14;

		if (draw) context.method_51433(field_22793, "Theme Presets", lx, ly, COLOR_TEXT, true); ly += 14;
		int pickerX = lx, pickerW = width - 24, pickerGap = 4, pickerTileH = 18;
		// Tiles use one column, or two from a content width of 340, and each tile is at least 92
		// wide. Width 398 gives two columns of (374-4)/2 = 185 pixels.
		int pickerCols = getThemePresetColumns(width), pickerTileW = Math.max(92, (pickerW - pickerGap * (pickerCols - 1)) / pickerCols);
		// The preset whose eleven colors all match the current values, ignoring case, is drawn
		// selected. If none matches, no tile is.
		int selectedPreset = findMatchingThemePreset();
		for (int i = 0; i < THEME_PRESETS.length; i++) {
			int col = i % pickerCols, row = i / pickerCols;
			int tileX = pickerX + col * (pickerTileW + pickerGap), tileY = ly + row * (pickerTileH + pickerGap);
			boolean selected = i == selectedPreset;
			boolean hovered = mouseX >= tileX && mouseX <= tileX + pickerTileW && mouseY >= tileY && mouseY <= tileY + pickerTileH;
			if (draw) {
				int bg = selected ? COLOR_HIGHLIGHT : (hovered ? COLOR_PICKER_HOVER : COLOR_PICKER_PANEL);
				context.method_25294(tileX, tileY, tileX + pickerTileW, tileY + pickerTileH, bg);
				context.method_25294(tileX, tileY, tileX + pickerTileW, tileY + 1, selected ? readableTextOn(bg) : COLOR_BORDER);
				// Two swatches preview each preset's accent and highlight colors.
				context.method_25294(tileX + 4, tileY + 4, tileX + 10, tileY + 12, 0xFF000000 | parseHex(THEME_PRESETS[i].colors[0]));
				context.method_25294(tileX + 11, tileY + 4, tileX + 17, tileY + 12, 0xFF000000 | parseHex(THEME_PRESETS[i].colors[1]));
				context.method_51433(field_22793, trim(THEME_PRESETS[i].label, pickerTileW - 24), tileX + 22, tileY + 5, selected ? readableTextOn(bg) : COLOR_TEXT, false);
			}
		}
		// Rows use ceiling division: 17 presets in two columns take 9 rows, so the field grid
		// starts 9*22 + 8 = 206 pixels lower.
		int pickerRows = (THEME_PRESETS.length + pickerCols - 1) / pickerCols;
		ly += pickerRows * (pickerTileH + pickerGap) + 8;

		int fieldGridX = lx, fieldGridW = width - 24;
		// Fields switch to two columns from a grid width of 330. The hex box is a third of a
		// column, clamped to 68..80, and sits at the column's right end, with the label trimmed to
		// the space before it.
		int fieldCols = fieldGridW >= 330 ? 2 : 1, fieldGap = fieldCols > 1 ? 12 : 0;
		int fieldColW = (fieldGridW - fieldGap * (fieldCols - 1)) / fieldCols;
		int boxW = Math.min(fieldW, Math.max(68, fieldColW / 3));
		// Eleven fields in two columns make 6 rows of 22 pixels.
		int fieldRows = (customFieldLabels.length + fieldCols - 1) / fieldCols;
		for (int i = 0; i < customFieldLabels.length; i++) {
			int col = i % fieldCols, row = i / fieldCols;
			int fieldX = fieldGridX + col * (fieldColW + fieldGap), fieldY = ly + row * rowH;
			int boxX = fieldX + fieldColW - boxW;
			int labelMaxW = Math.max(24, boxX - fieldX - 18);
			boolean focused = customFocusedField == i;
			if (draw) {
				// The swatch shows the parsed value made opaque. An unparsable value shows
				// parseHex's fixed fallback instead.
				int swatchColor = 0xFF000000 | parseHex(customFieldValues[i]);
				context.method_25294(fieldX, fieldY + 2, fieldX + 10, fieldY + fieldH - 1, swatchColor);
				context.method_25294(fieldX, fieldY + 2, fieldX + 10, fieldY + 3, COLOR_BORDER);
				context.method_25294(fieldX, fieldY + fieldH - 2, fieldX + 10, fieldY + fieldH - 1, COLOR_BORDER);
				context.method_25294(fieldX, fieldY + 2, fieldX + 1, fieldY + fieldH - 1, COLOR_BORDER);
				context.method_25294(fieldX + 9, fieldY + 2, fieldX + 10, fieldY + fieldH - 1, COLOR_BORDER);
				context.method_51433(field_22793, trim(customFieldLabels[i], labelMaxW), fieldX + 14, fieldY + 3, COLOR_TEXT, false);
				context.method_25294(boxX, fieldY, boxX + boxW, fieldY + fieldH, focused ? COLOR_PICKER_HOVER : COLOR_ROW);
				context.method_25294(boxX, fieldY, boxX + boxW, fieldY + 1, focused ? COLOR_ACCENT : COLOR_BORDER);
				String display = "#" + customFieldValues[i];
				context.method_51433(field_22793, display, boxX + 4, fieldY + 3, focused ? COLOR_TEXT : COLOR_MUTED, false);
				if (focused) {
					boolean cursorVisible = (System.currentTimeMillis() - cursorBlinkStart) % 1000 < 500;
					if (cursorVisible) {
						int cursorX = boxX + 4 + field_22793.method_1727(display);
						context.method_25294(cursorX, fieldY + 2, cursorX + 1, fieldY + fieldH - 2, COLOR_TEXT);
					}
				}
			}
		}
		// This trailing spacing (8, 8, 12, 14) is summed again in handleCustomizeClick to find the
		// reset button.
		ly += fieldRows * rowH;
		ly += 8;
		if (draw) context.method_25294(lx, ly, x + width - 12, ly + 1, COLOR_BORDER);
		ly += 8;
		if (draw) context.method_51433(field_22793, "Changes apply instantly as you type.", lx, ly, COLOR_MUTED, false);
		ly += 12;
		if (draw) context.method_51433(field_22793, "Click a field, type 6-char hex, press Enter.", lx, ly, COLOR_MUTED, false);
		ly += 14;

		String resetLabel = "Restore default colors";
		int resetW = field_22793.method_1727(resetLabel) + 8;
		if (draw) drawTextButton(context, lx, ly, resetW, 16, resetLabel, false, mouseX, mouseY);
		ly += 20;

		return ly - y;
	}

	private void renderMetadata(class_332 context, int x, int y, int width, int height, int mouseX, int mouseY) {
		// The editor fills the content area minus a 24-pixel button bar and a 12-pixel status line
		// at the bottom. handleMetadataClick rebuilds the same edges.
		int buttonBarHeight = 24, statusBarHeight = 12;
		int editorTop = y + 4;
		int editorBottom = y + height - buttonBarHeight - statusBarHeight - 4;
		int contentTop = getEditorContentTop(editorTop);
		int buttonY = y + height - buttonBarHeight - 2;

		context.method_25294(x + 4, editorTop, x + width - 4, editorTop + BREADCRUMB_H, 0xFF0A0A0F);
		String currentFile = editingTheme ? "theme.json" : "metadata.json";
		String breadcrumb = "config \u203a music_player \u203a " + currentFile + "  \u25be";
		// The whole breadcrumb string, including the trailing arrow, is the hover and click target
		// that toggles the file dropdown.
		boolean breadcrumbHovered = mouseX >= x + 8 && mouseX <= x + 8 + field_22793.method_1727(breadcrumb) && mouseY >= editorTop + 1 && mouseY <= editorTop + BREADCRUMB_H;
		context.method_51433(field_22793, "config", x + 8, editorTop + 2, 0xFF555577, false);
		// Segments are drawn one at a time, each advanced by the measured width of the previous
		// segment plus its trailing space, so they line up as the full breadcrumb string would.
		int bx = x + 8 + field_22793.method_1727("config ");
		context.method_51433(field_22793, "\u203a", bx, editorTop + 2, 0xFF444466, false);
		bx += field_22793.method_1727("\u203a ");
		context.method_51433(field_22793, "music_player", bx, editorTop + 2, 0xFF555577, false);
		bx += field_22793.method_1727("music_player ");
		context.method_51433(field_22793, "\u203a", bx, editorTop + 2, 0xFF444466, false);
		bx += field_22793.method_1727("\u203a ");
		context.method_51433(field_22793, currentFile, bx, editorTop + 2, breadcrumbHovered ? 0xFFAABBFF : COLOR_ACCENT, false);
		bx += field_22793.method_1727(currentFile + "  ");
		context.method_51433(field_22793, "\u25be", bx, editorTop + 2, breadcrumbHovered ? COLOR_TEXT : COLOR_MUTED, false);

		context.method_25294(x + 4, contentTop, x + width - 4, editorBottom, 0xFF0E0E14);
		context.method_25294(x + 4, contentTop, x + width - 4, contentTop + 1, metadataFocused ? COLOR_ACCENT : 0xFF2A2A3A);

		int gutterX = x + 4, textAreaX = gutterX + LINE_NUMBER_WIDTH;
		context.method_25294(gutterX, contentTop + 1, textAreaX, editorBottom, 0xFF0A0A10);
		context.method_25294(textAreaX, contentTop + 1, textAreaX + 1, editorBottom, 0xFF222233);

		// Splitting with limit -1 keeps trailing empty strings, so text ending in a newline has an
		// empty last line for the cursor. lines always has at least one entry.
		String[] lines = metadataText.split("\n", -1);
		int editorContentHeight = editorBottom - contentTop;
		int maxVisibleLines = Math.max(1, (editorContentHeight - 4) / EDITOR_LINE_HEIGHT);
		// Scroll is clamped first, then, while focused, moved just enough to keep the cursor line
		// visible. Mouse-wheel scrolling therefore cannot leave the cursor off screen while focused.
		metadataScrollLine = Math.max(0, Math.min(metadataScrollLine, Math.max(0, lines.length - maxVisibleLines)));
		int[] cursorLC = posToLineCol(metadataText, metadataCursorPos);
		int cursorLine = cursorLC[0], cursorCol = cursorLC[1];
		if (metadataFocused && cursorLine < metadataScrollLine) { metadataScrollLine = cursorLine; }
		else if (metadataFocused && cursorLine >= metadataScrollLine + maxVisibleLines) { metadataScrollLine = cursorLine - maxVisibleLines + 1; }
		int visibleEnd = Math.min(lines.length, metadataScrollLine + maxVisibleLines);

		// Line numbers and text are drawn in two loops, each bracketed by method_44379 with the
		// gutter or the text-area bounds, so long lines stay out of the gutter bounds.
		context.method_44379(gutterX, contentTop + 1, textAreaX, editorBottom);
		for (int i = metadataScrollLine; i < visibleEnd; i++) {
			int lineY = contentTop + 2 + (i - metadataScrollLine) * EDITOR_LINE_HEIGHT;
			boolean isCursorLine = (i == cursorLine) && metadataFocused;
			if (isCursorLine) context.method_25294(gutterX, lineY - 1, textAreaX, lineY + EDITOR_LINE_HEIGHT - 1, 0xFF141420);
			String lineNumStr = String.valueOf(i + 1);
			int lineNumX = textAreaX - 4 - field_22793.method_1727(lineNumStr);
			context.method_51433(field_22793, lineNumStr, lineNumX, lineY, isCursorLine ? 0xFF8888AA : 0xFF444466, false);
		}
		context.method_44380();

		context.method_44379(textAreaX + 1, contentTop + 1, x + width - 4, editorBottom);
		for (int i = metadataScrollLine; i < visibleEnd; i++) {
			int lineY = contentTop + 2 + (i - metadataScrollLine) * EDITOR_LINE_HEIGHT;
			boolean isCursorLine = (i == cursorLine) && metadataFocused;
			if (isCursorLine) context.method_25294(textAreaX + 1, lineY - 1, x + width - 4, lineY + EDITOR_LINE_HEIGHT - 1, 0xFF16162A);
			// Horizontal scroll shifts the whole line left by metadataScrollCol pixels, and the
			// cursor x uses the same shift.
			drawJsonLine(context, lines[i], textAreaX + 2 - metadataScrollCol, lineY);
			if (isCursorLine) {
				boolean cursorVisible = (System.currentTimeMillis() - cursorBlinkStart) % 1000 < 500;
				if (cursorVisible) {
					// The cursor column is capped at the line length before its prefix is
					// measured.
					String beforeCursor = lines[i].substring(0, Math.min(cursorCol, lines[i].length()));
					int cursorPixelX = textAreaX + 2 + field_22793.method_1727(beforeCursor) - metadataScrollCol;
					context.method_25294(cursorPixelX, lineY - 1, cursorPixelX + 1, lineY + EDITOR_LINE_HEIGHT - 1, COLOR_TEXT);
				}
			}
		}
		context.method_44380();

		int statusY = editorBottom + 2;
		// The status line shows a save message for 3 s, then "unsaved" when the text differs from
		// what was last loaded or saved, else "saved".
		if (!metadataSaveMessage.isEmpty() && System.currentTimeMillis() - metadataSaveMessageTime < 3000) {
			context.method_51433(field_22793, metadataSaveMessage, x + 6, statusY, COLOR_ACCENT, false);
		} else if (!metadataText.equals(metadataOriginal)) {
			context.method_51433(field_22793, "\u25cf unsaved", x + 6, statusY, 0xFFFFAA00, false);
		} else {
			context.method_51433(field_22793, "\u25cf saved", x + 6, statusY, 0xFF448844, false);
		}
		String posInfo = "Ln " + (cursorLine + 1) + "  Col " + (cursorCol + 1) + "  " + lines.length + " lines";
		context.method_51433(field_22793, posInfo, x + width - 4 - field_22793.method_1727(posInfo), statusY, 0xFF666688, false);

		// UNDO and REDO light up when their stacks hold snapshots, and SAVE when there are unsaved
		// edits. The button positions are repeated in handleMetadataClick.
		drawTextButton(context, x + 6, buttonY, 44, 16, "UNDO", !undoStack.isEmpty(), mouseX, mouseY);
		drawTextButton(context, x + 56, buttonY, 44, 16, "REDO", !redoStack.isEmpty(), mouseX, mouseY);
		drawTextButton(context, x + width - 116, buttonY, 52, 16, "RELOAD", false, mouseX, mouseY);
		drawTextButton(context, x + width - 58, buttonY, 52, 16, "SAVE", !metadataText.equals(metadataOriginal), mouseX, mouseY);

		// The dropdown is drawn last so it covers the editor text. Row 0 is metadata.json and row
		// 1 is theme.json, the mapping handleMetadataClick assumes.
		if (jsonDropdownOpen) {
			int dropX = x + 8, dropY = editorTop + BREADCRUMB_H, dropW = 210, dropH = 20;
			String[] options = {
				"config \u203a music_player \u203a metadata.json",
				"config \u203a music_player \u203a theme.json"
			};
			context.method_25294(dropX - 1, dropY - 1, dropX + dropW + 1, dropY + options.length * dropH + 1, COLOR_BORDER);
			for (int i = 0; i < options.length; i++) {
				boolean sel = (i == 0) ? !editingTheme : editingTheme;
				boolean hov = mouseX >= dropX && mouseX <= dropX + dropW && mouseY >= dropY + i * dropH && mouseY <= dropY + (i + 1) * dropH;
				int bg = sel ? COLOR_HIGHLIGHT : (hov ? blendColor(0xFF111118, COLOR_TEXT, 0.1f) : 0xFF111118);
				context.method_25294(dropX, dropY + i * dropH, dropX + dropW, dropY + (i + 1) * dropH, bg);
				if (sel) context.method_25294(dropX, dropY + i * dropH, dropX + 2, dropY + (i + 1) * dropH, readableTextOn(bg));
				context.method_51433(field_22793, options[i], dropX + 6, dropY + i * dropH + 6, sel ? readableTextOn(bg) : (hov ? COLOR_TEXT : 0xFF9999BB), false);
			}
		}
	}

	/**
	 * Colors one line of JSON without parsing it. Whitespace just advances x. A quoted string
	 * counts as a key when the next non-space character is a colon, and as a value otherwise.
	 * Structural characters get their own color, and anything else runs until a comma or closing
	 * bracket. Cursor placement measures the unbroken prefix, so it assumes these token widths add
	 * up to the same total.
	 */
	private void drawJsonLine(class_332 context, String line, int x, int y) {
		// Simple hand-tokenizer — O(line length), no regex
		int i = 0, len = line.length(), cx = x;
		while (i < len) {
			char c = line.charAt(i);
			if (c == ' ' || c == '\t') { cx += field_22793.method_1727(String.valueOf(c)); i++; continue; }
			if (c == '"') {
				int end = i + 1;
				// A backslash skips the next character, so an escaped quote does not end the
				// string. An unterminated string runs to the end of the line.
				while (end < len && line.charAt(end) != '"') { if (line.charAt(end) == '\\') end++; end++; }
				// end moves past the closing quote but never beyond the line.
				end = Math.min(end + 1, len);
				String token = line.substring(i, end);
				int afterEnd = end;
				while (afterEnd < len && line.charAt(afterEnd) == ' ') afterEnd++;
				boolean isKey = afterEnd < len && line.charAt(afterEnd) == ':';
				int color = isKey ? 0xFF88BBFF : 0xFFCE9178;
				context.method_51433(field_22793, token, cx, y, color, false);
				cx += field_22793.method_1727(token);
				i = end;
				continue;
			}
			if (c == ':' || c == ',' || c == '{' || c == '}' || c == '[' || c == ']') {
				String token = String.valueOf(c);
				context.method_51433(field_22793, token, cx, y, 0xFF888899, false);
				cx += field_22793.method_1727(token);
				i++;
				continue;
			}
			// Any other character starts a bare run, such as a number or literal. The run always
			// advances at least one character, because that character is not a comma or closing
			// bracket, so the loop cannot stall. Colons or spaces inside the run stay in the same
			// token.
			int start = i;
			while (i < len && line.charAt(i) != ',' && line.charAt(i) != '}' && line.charAt(i) != ']') i++;
			String token = line.substring(start, i);
			context.method_51433(field_22793, token, cx, y, 0xFFB5CEA8, false);
			cx += field_22793.method_1727(token);
		}
	}

	/** Convert flat character position to [lineIndex, columnIndex]. */
	private int[] posToLineCol(String text, int pos) {
		pos = Math.max(0, Math.min(pos, text.length()));
		int line = 0, lineStart = 0;
		for (int i = 0; i < pos; i++) {
			if (text.charAt(i) == '\n') { line++; lineStart = i + 1; }
		}
		return new int[]{line, pos - lineStart};
	}

	/** Convert [lineIndex, columnIndex] back to flat character position. */
	private int lineColToPos(String text, int targetLine, int targetCol) {
		String[] lines = text.split("\n", -1);
		targetLine = Math.max(0, Math.min(targetLine, lines.length - 1));
		int pos = 0;
		for (int i = 0; i < targetLine; i++) pos += lines[i].length() + 1;
		targetCol = Math.max(0, Math.min(targetCol, lines[targetLine].length()));
		return pos + targetCol;
	}

	private void renderPlayerBar(class_332 context, int x, int y, int mouseX, int mouseY) {
		int barY = y + backgroundHeight - PLAYER_BAR_HEIGHT;
		context.method_25294(x, barY, x + backgroundWidth, y + backgroundHeight, COLOR_DARK);
		context.method_25294(x, barY, x + backgroundWidth, barY + 1, COLOR_BORDER);

		MusicTrack current = audioPlayer.getCurrentTrack();
		if (current != null) {
			context.method_51433(field_22793, trim(current.getTitle(), 190), x + 12, barY + 9, COLOR_TEXT, true);
			context.method_51433(field_22793, trim(current.getArtist(), 190), x + 12, barY + 22, 0xFFBBBBBB, false);
		} else {
			context.method_51433(field_22793, "No track selected", x + 12, barY + 16, COLOR_DIM, false);
		}

		// Controls sit 30 pixels above the panel bottom and the progress bar 41 pixels below the
		// bar top. The volume block starts 124 pixels from the panel's right edge. The click
		// handlers use the same offsets.
		int controlsY = getControlsY(barY);
		renderProgressBar(context, x + 12, barY + 41, backgroundWidth - 24, mouseX, mouseY);
		renderControls(context, x + backgroundWidth / 2, controlsY, mouseX, mouseY);
		renderVolumeControl(context, x + backgroundWidth - 124, controlsY + 15, mouseX, mouseY);
	}

	private void renderProgressBar(class_332 context, int x, int y, int width, int mouseX, int mouseY) {
		int barHeight = 3;
		context.method_25294(x, y, x + width, y + barHeight, COLOR_BORDER);
		// The fill follows the smoothed progress. While playing, a taller glow is drawn behind it
		// with alpha pulsing between 16 and 26 percent of the accent's alpha.
		int filledWidth = (int) (width * animatedProgress);
		if (audioPlayer.isPlaying() && filledWidth > 0) context.method_25294(x, y - 1, x + filledWidth, y + barHeight + 1, withAlpha(COLOR_ACCENT, 0.16f + softPulse(0.10f)));
		context.method_25294(x, y, x + filledWidth, y + barHeight, COLOR_ACCENT);
		boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y - 3 && mouseY <= y + barHeight + 3;
		if (hovered) {
			int handleX = x + filledWidth - 2;
			context.method_25294(handleX, y - 2, handleX + 5, y + barHeight + 2, COLOR_TEXT);
		}
		// The time labels read the player directly, not the smoothed value.
		context.method_51433(field_22793, formatTime(audioPlayer.getCurrentPosition()), x, y + 7, 0xFFBBBBBB, false);
		String totalTime = formatTime(audioPlayer.getDuration());
		context.method_51433(field_22793, totalTime, x + width - field_22793.method_1727(totalTime), y + 7, 0xFFBBBBBB, false);
	}

	private void renderControls(class_332 context, int centerX, int y, int mouseX, int mouseY) {
		int leftEdge = getPanelX() + PANEL_MARGIN;
		int rightEdge = getPanelX() + backgroundWidth - 138;
		int totalWidth = 210;
		// Five buttons span 210 pixels, centered on the panel but kept at least 12 pixels from its
		// left and ending before the point 138 pixels from its right. For a 480-pixel panel the
		// centered start x+135 is pulled back to x+132.
		int startX = Math.max(leftEdge, Math.min(centerX - totalWidth / 2, rightEdge - totalWidth));
		drawTextButton(context, startX, y, 34, 16, "SHUF", audioPlayer.isShuffle(), mouseX, mouseY);
		drawTextButton(context, startX + 40, y, 34, 16, "PREV", false, mouseX, mouseY);
		drawTextButton(context, startX + 84, y, 44, 16, audioPlayer.isPlaying() ? "PAUSE" : "PLAY", true, mouseX, mouseY);
		drawTextButton(context, startX + 136, y, 34, 16, "NEXT", false, mouseX, mouseY);
		// The label shows the repeat mode, and the button counts as active for any mode except
		// OFF.
		String repeatText = switch (audioPlayer.getRepeatMode()) { case OFF -> "RPT"; case ALL -> "ALL"; case ONE -> "ONE"; };
		drawTextButton(context, startX + 176, y, 34, 16, repeatText, audioPlayer.getRepeatMode() != AudioPlayer.RepeatMode.OFF, mouseX, mouseY);
	}

	/**
	 * Active buttons use the accent pulsing slightly toward the text color, with black or white
	 * text chosen by brightness. Hovered buttons tint the hover color 12 percent toward the
	 * accent. Hover edges are inclusive, as in isWithinRect.
	 */
	private void drawTextButton(class_332 context, int x, int y, int width, int height, String text, boolean active, int mouseX, int mouseY) {
		boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
		int activeColor = blendColor(COLOR_ACCENT, COLOR_TEXT, softPulse(0.08f));
		int bgColor = active ? activeColor : (hovered ? blendColor(COLOR_ROW_HOVER, COLOR_ACCENT, 0.12f) : COLOR_ROW);
		int textColor = active ? readableTextOn(bgColor) : (hovered ? COLOR_TEXT : 0xFFBBBBBB);
		context.method_25294(x, y, x + width, y + height, bgColor);
		if (hovered || active) context.method_25294(x, y, x + width, y + 1, withAlpha(COLOR_TEXT, active ? 0.28f : 0.16f));
		context.method_51433(field_22793, text, x + (width - field_22793.method_1727(text)) / 2, y + 5, textColor, false);
	}

	private void renderVolumeControl(class_332 context, int x, int y, int mouseX, int mouseY) {
		context.method_51433(field_22793, "VOL", x, y - 3, 0xFFBBBBBB, false);
		int sliderX = x + 28, sliderWidth = 86, sliderHeight = 3, sliderY = y + 2;
		context.method_25294(sliderX, sliderY, sliderX + sliderWidth, sliderY + sliderHeight, COLOR_BORDER);
		// Fill and handle follow the smoothed volume, and the 5-pixel handle is centered on the
		// fill end.
		int filledWidth = (int) (sliderWidth * animatedVolume);
		context.method_25294(sliderX, sliderY, sliderX + filledWidth, sliderY + sliderHeight, COLOR_ACCENT);
		int handleX = sliderX + filledWidth - 2;
		context.method_25294(handleX, sliderY - 3, handleX + 5, sliderY + sliderHeight + 3, COLOR_TEXT);
	}

	/**
	 * Three 2-pixel bars, each 3 to 8 pixels tall, driven by a sine of the clock with phases 1.2
	 * radians apart and standing on a shared baseline 10 pixels below y.
	 */
	private void drawPlayingIndicator(class_332 context, int x, int y) {
		long time = System.currentTimeMillis();
		int bar1 = 3 + (int) (Math.abs(Math.sin(time / 180.0) * 5.0));
		int bar2 = 3 + (int) (Math.abs(Math.sin(time / 180.0 + 1.2) * 5.0));
		int bar3 = 3 + (int) (Math.abs(Math.sin(time / 180.0 + 2.4) * 5.0));
		context.method_25294(x, y + 10 - bar1, x + 2, y + 10, COLOR_ACCENT);
		context.method_25294(x + 4, y + 10 - bar2, x + 6, y + 10, COLOR_ACCENT);
		context.method_25294(x + 8, y + 10 - bar3, x + 10, y + 10, COLOR_ACCENT);
	}

	/**
	 * Fits the cached image into the square box, keeping its aspect ratio, and centers it. A
	 * 300x150 image in a 142 box has aspect 2, so it is drawn 71 tall with a 35-pixel top offset.
	 * Without a cached size it is drawn square.
	 */
	private boolean drawThumbnail(class_332 context, MusicTrack track, int x, int y, int size) {
		class_2960 texture = getThumbnailTexture(track);
		if (texture == null) return false;
		Path thumbnailKey = track.getThumbnailPath() != null ? track.getThumbnailPath().toAbsolutePath().normalize() : null;
		int texW = size, texH = size;
		if (thumbnailKey != null && THUMBNAIL_SIZES.containsKey(thumbnailKey)) {
			int[] wh = THUMBNAIL_SIZES.get(thumbnailKey);
			texW = wh[0]; texH = wh[1];
		}
		float aspect = (float) texW / texH;
		int drawW = size, drawH = size;
		if (aspect > 1.0f) { drawH = (int)(size / aspect); }
		else if (aspect < 1.0f) { drawW = (int)(size * aspect); }
		int offsetX = x + (size - drawW) / 2;
		int offsetY = y + (size - drawH) / 2;
		context.method_25293(texture, offsetX, offsetY, drawW, drawH, 0.0F, 0.0F, texW, texH, texW, texH);
		return true;
	}

	/**
	 * Returns null when there is no path, the file is absent, or it cannot be read. Otherwise the
	 * image is loaded once and its identifier reused until the file's modification time changes.
	 */
	private class_2960 getThumbnailTexture(MusicTrack track) {
		Path thumbnailPath = track.getThumbnailPath();
		if (thumbnailPath == null || !Files.isRegularFile(thumbnailPath)) return null;
		Path normalizedPath = thumbnailPath.toAbsolutePath().normalize();
		long lastModified;
		try { lastModified = Files.getLastModifiedTime(normalizedPath).toMillis(); }
		catch (IOException exception) { IngameMusicPlayer.LOGGER.warn("Could not stat music thumbnail: {}", normalizedPath, exception); return null; }

		class_2960 cached = THUMBNAIL_TEXTURES.get(normalizedPath);
		Long cachedLastModified = THUMBNAIL_LAST_MODIFIED.get(normalizedPath);
		// A changed modification time falls through and reloads the image under the same
		// identifier, since the identifier depends only on the path string's hash.
		if (cached != null && cachedLastModified != null && cachedLastModified == lastModified) return cached;

		try (InputStream input = Files.newInputStream(normalizedPath); class_1011 original = class_1011.method_4309(input)) {
			int w = original.method_4307(), h = original.method_4323();
			// Pixels are copied one by one into a new image of the same format. The
			// try-with-resources block closes the source image, while the copy is handed to
			// class_1043 and not closed here.
			class_1011 image = new class_1011(original.method_4318(), w, h, false);
			for (int row = 0; row < h; row++) {
				for (int col = 0; col < w; col++) {
					image.method_4305(col, row, original.method_4315(col, row));
				}
			}
			class_1043 texture = new class_1043(image);
			// The identifier is the hex hash of the normalized path string under a thumbnail/
			// prefix.
			class_2960 identifier = class_2960.method_43902("musicplayer", "thumbnail/" + Integer.toHexString(normalizedPath.toString().hashCode()));
			class_310.method_1551().method_1531().method_4616(identifier, texture);
			THUMBNAIL_TEXTURES.put(normalizedPath, identifier);
			THUMBNAIL_SIZES.put(normalizedPath, new int[]{w, h});
			THUMBNAIL_LAST_MODIFIED.put(normalizedPath, lastModified);
			return identifier;
		} catch (IOException | RuntimeException exception) {
			IngameMusicPlayer.LOGGER.warn("Could not load music thumbnail: {}", normalizedPath, exception);
			return null;
		}
	}

	/**
	 * Drops the cache entries for a path so the next draw loads the image again. The identifier's
	 * texture is not released here.
	 */
	private void forgetThumbnail(Path thumbnailPath) {
		if (thumbnailPath == null) return;
		Path normalizedPath = thumbnailPath.toAbsolutePath().normalize();
		THUMBNAIL_TEXTURES.remove(normalizedPath);
		THUMBNAIL_SIZES.remove(normalizedPath);
		THUMBNAIL_LAST_MODIFIED.remove(normalizedPath);
	}

	// ---- Theme persistence ----

	private String metadataText = "";
	/**
	 * Json editor state: the text being edited and the text as last loaded or saved. Their
	 * difference drives the unsaved marker and SAVE. The undo and redo stacks hold whole-text
	 * snapshots.
	 */
	private String metadataOriginal = "";
	private final Deque<String> undoStack = new ArrayDeque<>();
	private final Deque<String> redoStack = new ArrayDeque<>();
	private boolean metadataFocused = false;
	/**
	 * The cursor is a flat character index into metadataText. Vertical scroll counts whole lines,
	 * and horizontal scroll counts pixels.
	 */
	private int metadataCursorPos = 0;
	private int metadataScrollLine = 0;
	private int metadataScrollCol = 0;
	private String metadataSaveMessage = "";
	private long metadataSaveMessageTime = 0L;
	/**
	 * Set while the editor holds the load error text, which SAVE must not write over the file.
	 */
	private boolean metadataLoadFailed = false;
	/**
	 * Shared blink origin for every text cursor on the screen.
	 */
	private long cursorBlinkStart = 0L;
	/**
	 * The last text copied or read. It is returned when neither clipboard path yields a string.
	 */
	private String clipboard = "";
	/**
	 * Select-all flags. While one is set, the next typed character, paste or backspace replaces
	 * the whole field instead of editing at its end.
	 */
	private boolean searchSelectAll = false;
	private boolean addFieldSelectAll = false;
	private boolean editFieldSelectAll = false;
	private boolean metadataSelectAll = false;
	private boolean customFieldSelectAll = false;

	/**
	 * Dropdown state, and which file the editor holds: false for metadata.json, true for
	 * theme.json.
	 */
	private boolean jsonDropdownOpen = false;
	private boolean editingTheme = false;
	/**
	 * Marquee clock and the title it belongs to. A different title resets the clock and the lyrics
	 * scroll offset.
	 */
	private long marqueeStartTime = System.currentTimeMillis();
	private String lastMarqueeTitle = "";
	private int playingLyricsScrollOffset = 0;

	/**
	 * Default theme colors. Only the panel has a partly transparent alpha, and any value set
	 * through applyCustomField becomes fully opaque.
	 */
	private int themeAccent = 0xFF1DB954, themeHighlight = 0xFF1DB954, themeDark = 0xFF0D0D0D, themePanel = 0xF0181818, themeContentBackground = 0xFF181818, themeRow = 0xFF1A1A1A, themeText = 0xFFFFFFFF, themeMuted = 0xFF888888;
	private int themePickerPanel = 0xFF202020, themePickerHover = 0xFF2A2A2A, themeDropArea = 0xFF143522;
	private int customFocusedField = -1;
	/**
	 * Hex strings without #, in a fixed index order: accent, highlight, dark, panel, row, text,
	 * muted, picker panel, picker hover, drop area, content background. The labels, preset colors,
	 * theme.json keys and applyCustomField's switch all use this order.
	 */
	private String[] customFieldValues = {"1DB954", "1DB954", "0D0D0D", "181818", "1A1A1A", "FFFFFF", "888888", "202020", "2A2A2A", "143522", "181818"};
	private final String[] customFieldLabels = {"Accent / Buttons", "Selected Highlight", "Dark Background", "Panel Background", "Row Background", "Text Color", "Muted Text", "Picker Background", "Picker Hover", "Drop Area Filled", "Content Background"};

	@Environment(EnvType.CLIENT)
	private static final class ThemePreset {
		private final String label;
		private final String[] colors;
		/**
		 * Packs the colors in the same index order as customFieldValues, so presets compare and
		 * copy element by element.
		 */
		private ThemePreset(String label, String accent, String highlight, String dark, String panel, String row, String text, String muted, String pickerPanel, String pickerHover, String dropArea, String contentBackground) {
			this.label = label;
			this.colors = new String[] { accent, highlight, dark, panel, row, text, muted, pickerPanel, pickerHover, dropArea, contentBackground };
		}
	}

	/**
	 * Every preset's drop-area value differs from the built-in default, so after resetTheme no
	 * tile is drawn selected.
	 */
	private static final ThemePreset[] THEME_PRESETS = new ThemePreset[] {
		new ThemePreset("Default Green", "1DB954", "1DB954", "0D0D0D", "181818", "1A1A1A", "FFFFFF", "888888", "202020", "2A2A2A", "2A2A2A", "181818"),
		new ThemePreset("Minecraft Black", "AAAAAA", "2A2A2A", "050505", "111111", "1A1A1A", "FFFFFF", "909090", "161616", "242424", "242424", "111111"),
		new ThemePreset("Minecraft Dark Blue", "5555FF", "0000AA", "070913", "111428", "171B33", "EAF0FF", "99A7D6", "111428", "1E2348", "1E2348", "111428"),
		new ThemePreset("Minecraft Dark Green", "55FF55", "00AA00", "061006", "102010", "162816", "EEFFEE", "9ACB9A", "102010", "1D341D", "1D341D", "102010"),
		new ThemePreset("Minecraft Dark Aqua", "55FFFF", "00AAAA", "061111", "102323", "173030", "EEFFFF", "98D2D2", "102323", "204040", "204040", "102323"),
		new ThemePreset("Minecraft Dark Red", "FF5555", "AA0000", "120606", "261010", "321717", "FFECEC", "D49A9A", "261010", "3F2020", "3F2020", "261010"),
		new ThemePreset("Minecraft Dark Purple", "FF55FF", "AA00AA", "120612", "261026", "321732", "FFE8FF", "D49AD4", "261026", "3F203F", "3F203F", "261026"),
		new ThemePreset("Minecraft Gold", "FFAA00", "FFAA00", "151006", "2A2110", "352817", "FFF5E3", "D9BF87", "2A2110", "473617", "473617", "2A2110"),
		new ThemePreset("Minecraft Gray", "AAAAAA", "AAAAAA", "0E0E0E", "1E1E1E", "292929", "FFFFFF", "B8B8B8", "242424", "333333", "333333", "1E1E1E"),
		new ThemePreset("Minecraft Dark Gray", "AAAAAA", "555555", "090909", "171717", "202020", "EEEEEE", "9A9A9A", "171717", "292929", "292929", "171717"),
		new ThemePreset("Minecraft Blue", "5555FF", "5555FF", "090A18", "151638", "1D1F48", "F0F0FF", "AAADEC", "151638", "292B63", "292B63", "151638"),
		new ThemePreset("Minecraft Green", "55FF55", "55FF55", "071408", "123218", "1A4221", "F0FFF0", "A8E8A8", "123218", "245A2D", "245A2D", "123218"),
		new ThemePreset("Minecraft Aqua", "55FFFF", "55FFFF", "071414", "123434", "1A4444", "EFFFFF", "A8EDED", "123434", "266060", "266060", "123434"),
		new ThemePreset("Minecraft Red", "FF5555", "FF5555", "160808", "361616", "451E1E", "FFF0F0", "EDAAAA", "361616", "5C2929", "5C2929", "361616"),
		new ThemePreset("Minecraft Light Purple", "FF55FF", "FF55FF", "160816", "361636", "451E45", "FFF0FF", "EDADED", "361636", "5C295C", "5C295C", "361636"),
		new ThemePreset("Minecraft Yellow", "FFFF55", "FFFF55", "161608", "363616", "45451E", "FFFFF0", "EDEDAD", "363616", "5C5C29", "5C5C29", "363616"),
		new ThemePreset("Minecraft White", "FFFFFF", "FFFFFF", "0C0C0C", "202020", "2A2A2A", "FFFFFF", "CFCFCF", "2C2C2C", "3A3A3A", "3A3A3A", "202020")
	};

	/**
	 * Writes all eleven values as a flat JSON object with no space between key and colon, the form
	 * loadTheme's string search needs. Values are written as they are, and a failure is only
	 * logged.
	 */
	private void saveTheme() {
		try {
			Path themeFile = FabricLoader.getInstance().getConfigDir().resolve("music_player/theme.json");
			Files.createDirectories(themeFile.getParent());
			String json = "{\n  \"accent\": \"" + customFieldValues[0]
				+ "\",\n  \"highlight\": \"" + customFieldValues[1]
				+ "\",\n  \"dark\": \"" + customFieldValues[2]
				+ "\",\n  \"panel\": \"" + customFieldValues[3]
				+ "\",\n  \"row\": \"" + customFieldValues[4]
				+ "\",\n  \"text\": \"" + customFieldValues[5]
				+ "\",\n  \"muted\": \"" + customFieldValues[6]
				+ "\",\n  \"pickerPanel\": \"" + customFieldValues[7]
				+ "\",\n  \"pickerHover\": \"" + customFieldValues[8]
				+ "\",\n  \"dropArea\": \"" + customFieldValues[9]
				+ "\",\n  \"contentBackground\": \"" + customFieldValues[10] + "\"\n}";
			Files.writeString(themeFile, json, StandardCharsets.UTF_8);
		} catch (Exception e) {
			IngameMusicPlayer.LOGGER.warn("Could not save theme: {}", e.getMessage());
		}
	}

	/**
	 * Reads theme.json by string search rather than a JSON parser. For each key it finds "key":
	 * and takes the text between the next two quotes, uppercased. Colors are applied without
	 * saving, so loading never rewrites the file, and an absent file keeps the current values.
	 */
	private void loadTheme() {
		try {
			Path themeFile = FabricLoader.getInstance().getConfigDir().resolve("music_player/theme.json");
			if (!Files.exists(themeFile)) return;
			String json = Files.readString(themeFile, StandardCharsets.UTF_8);
			String[] keys = {"accent", "highlight", "dark", "panel", "row", "text", "muted", "pickerPanel", "pickerHover", "dropArea", "contentBackground"};
			for (int i = 0; i < keys.length; i++) {
				String key = "\"" + keys[i] + "\":";
				int idx = json.indexOf(key);
				if (idx >= 0) {
					int start = json.indexOf('"', idx + key.length()) + 1;
					int end = json.indexOf('"', start);
					if (start > 0 && end > start) {
						customFieldValues[i] = json.substring(start, end).toUpperCase();
						applyCustomField(i, false);
					}
				} else if (i == 1) {
					// Older theme files lack the newer keys; fill them with sensible defaults
					customFieldValues[i] = customFieldValues[0];
					applyCustomField(i, false);
				} else if (i == 7) {
					customFieldValues[i] = "202020";
					applyCustomField(i, false);
				} else if (i == 8) {
					customFieldValues[i] = "2A2A2A";
					applyCustomField(i, false);
				} else if (i == 9) {
					customFieldValues[i] = "143522";
					applyCustomField(i, false);
				} else if (i == 10) {
					// Content background falls back to panel, which index 3 set earlier in the
					// loop.
					customFieldValues[i] = customFieldValues[3];
					applyCustomField(i, false);
				}
			}
		} catch (Exception e) {
			IngameMusicPlayer.LOGGER.warn("Could not load theme: {}", e.getMessage());
		}
	}

	/**
	 * Restores the defaults, including the translucent panel, and saves. It sets the theme fields
	 * directly, whereas applyCustomField would make the panel opaque.
	 */
	private void resetTheme() {
		customFieldValues = new String[]{"1DB954", "1DB954", "0D0D0D", "181818", "1A1A1A", "FFFFFF", "888888", "202020", "2A2A2A", "143522", "181818"};
		themeAccent = 0xFF1DB954; themeHighlight = 0xFF1DB954; themeDark = 0xFF0D0D0D; themePanel = 0xF0181818; themeContentBackground = 0xFF181818; themeRow = 0xFF1A1A1A; themeText = 0xFFFFFFFF; themeMuted = 0xFF888888;
		themePickerPanel = 0xFF202020; themePickerHover = 0xFF2A2A2A; themeDropArea = 0xFF143522;
		saveTheme();
	}

	/**
	 * Preset picker columns. handleCustomizeClick and isOverThemePresetPicker call this too, so
	 * tile positions agree.
	 */
	private int getThemePresetColumns(int width) {
		return width >= 340 ? 2 : 1;
	}

	/**
	 * Name of the matching preset, or "Custom" when none matches.
	 */
	private String currentThemePresetLabel() {
		int preset = findMatchingThemePreset();
		return preset >= 0 ? THEME_PRESETS[preset].label : "Custom";
	}

	/**
	 * Returns the first preset whose eleven values equal the current ones ignoring case, or -1.
	 */
	private int findMatchingThemePreset() {
		for (int i = 0; i < THEME_PRESETS.length; i++) {
			boolean matches = true;
			for (int color = 0; color < customFieldValues.length; color++) {
				if (!customFieldValues[color].equalsIgnoreCase(THEME_PRESETS[i].colors[color])) { matches = false; break; }
			}
			if (matches) return i;
		}
		return -1;
	}

	/**
	 * The preset array is cloned, so later edits to a field leave the preset unchanged. Every
	 * color is applied, then the theme is saved once.
	 */
	private void applyThemePreset(int index) {
		if (index < 0 || index >= THEME_PRESETS.length) return;
		customFieldValues = THEME_PRESETS[index].colors.clone();
		for (int i = 0; i < customFieldValues.length; i++) applyCustomField(i, false);
		saveTheme();
	}

	/**
	 * Loads theme.json or metadata.json into the editor, or a minimal skeleton if the file is
	 * absent, and resets cursor, scroll, history and the save message. If loading fails, the
	 * editor holds an error text and metadataLoadFailed is set, while editingTheme and
	 * metadataOriginal keep their previous values.
	 */
	private void loadJsonFile(boolean theme) {
		try {
			String filename = theme ? "theme.json" : "metadata.json";
			Path file = FabricLoader.getInstance().getConfigDir().resolve("music_player/" + filename);
			metadataText = Files.exists(file)
				? Files.readString(file, StandardCharsets.UTF_8)
				: (theme ? "{\n}" : "{\n  \"tracks\": {}\n}");
			metadataOriginal = metadataText;
			metadataCursorPos = 0;
			metadataScrollLine = 0;
			metadataScrollCol = 0;
			undoStack.clear();
			redoStack.clear();
			metadataSaveMessage = "";
			cursorBlinkStart = System.currentTimeMillis();
			editingTheme = theme;
			metadataLoadFailed = false;
		} catch (Exception ignored) {
			metadataText = "{ \"error\": \"could not load file\" }";
			metadataLoadFailed = true;
		}
	}

	private void saveMetadataText() {
		try {
			String filename = editingTheme ? "theme.json" : "metadata.json";
			Path metaFile = FabricLoader.getInstance().getConfigDir().resolve("music_player/" + filename);
			// SAVE writes the raw editor text without validating it, unless the file failed to load.
			if (metadataLoadFailed) throw new IOException("the file could not be loaded");
			Files.writeString(metaFile, metadataText, StandardCharsets.UTF_8);
			// After a successful write the editor text becomes the new baseline for the saved
			// marker. Either outcome shows its message for 3 s.
			metadataOriginal = metadataText;
			metadataSaveMessage = "Saved!";
			metadataSaveMessageTime = System.currentTimeMillis();
		} catch (Exception e) {
			metadataSaveMessage = "Save failed: " + e.getMessage();
			metadataSaveMessageTime = System.currentTimeMillis();
		}
	}

	/**
	 * Called before every edit to snapshot the whole text, and each new edit clears redo. push
	 * adds at the front of the deque, so the last element is the oldest and at most 100 snapshots
	 * stay.
	 */
	private void metadataPushUndo() {
		undoStack.push(metadataText);
		if (undoStack.size() > 100) {
			// Drop the oldest snapshot, which sits at the bottom of the stack
			undoStack.removeLast();
		}
		redoStack.clear();
		cursorBlinkStart = System.currentTimeMillis();
	}

	/**
	 * Parses up to six hex digits into an RGB int without alpha. Longer strings are cut to six,
	 * and anything unparsable gives a fixed fallback, which callers then make opaque.
	 */
	private int parseHex(String hex) {
		try {
			if (hex.length() > 6) hex = hex.substring(0, 6);
			return (int) Long.parseLong(hex.toUpperCase(), 16);
		} catch (NumberFormatException e) {
			return 0x1DB954;
		}
	}

	/**
	 * Black text on backgrounds with brightness 150 or more, white otherwise.
	 */
	private int readableTextOn(int background) {
		return brightness(background) >= 150 ? 0xFF111111 : 0xFFFFFFFF;
	}

	/**
	 * Keeps the accent when its brightness differs from the background's by at least 70. On the
	 * default dark color, 126 - 13 = 113, so the accent is kept.
	 */
	private int readableAccentOn(int background) {
		return Math.abs(brightness(COLOR_ACCENT) - brightness(background)) >= 70 ? COLOR_ACCENT : readableTextOn(background);
	}

	/**
	 * Weighted brightness from 0 to 255 using weights 299, 587 and 114. 0x1DB954 gives (29*299 +
	 * 185*587 + 84*114)/1000 = 126, so readableTextOn picks white for it.
	 */
	private int brightness(int color) {
		int r = (color >> 16) & 0xFF;
		int g = (color >> 8) & 0xFF;
		int b = color & 0xFF;
		return (r * 299 + g * 587 + b * 114) / 1000;
	}

	private void applyCustomField(int index) { applyCustomField(index, true); }

	/**
	 * Turns the field at index into its opaque theme color and saves, unless called with save
	 * false, as loadTheme and applyThemePreset do.
	 */
	private void applyCustomField(int index, boolean save) {
		int color = 0xFF000000 | parseHex(customFieldValues[index]);
		switch (index) {
			case 0 -> themeAccent = color;
			case 1 -> themeHighlight = color;
			case 2 -> themeDark = color;
			case 3 -> themePanel = color;
			case 4 -> themeRow = color;
			case 5 -> themeText = color;
			case 6 -> themeMuted = color;
			case 7 -> themePickerPanel = color;
			case 8 -> themePickerHover = color;
			case 9 -> themeDropArea = color;
			case 10 -> themeContentBackground = color;
		}
		if (save) saveTheme();
	}

	/**
	 * Returns the playlist itself when there is no query. Otherwise it returns a new list of
	 * tracks whose title or artist contains the query, compared in lower case under the root
	 * locale.
	 */
	private List<MusicTrack> getFilteredTracks() {
		List<MusicTrack> tracks = audioPlayer.getPlaylist();
		if (searchQuery.isEmpty()) return tracks;

		List<MusicTrack> filtered = new ArrayList<>();
		String query = searchQuery.toLowerCase(Locale.ROOT);
		for (MusicTrack track : tracks) {
			if (track.getTitle().toLowerCase(Locale.ROOT).contains(query) || track.getArtist().toLowerCase(Locale.ROOT).contains(query)) {
				filtered.add(track);
			}
		}
		return filtered;
	}

	/**
	 * Shortens text to maxWidth as measured by method_1727: if it does not fit, method_27523's
	 * result for the width left after the three dots is used, with the dots appended. Returns
	 * empty when even the dots do not fit. If that call throws, it falls back to the first 24
	 * characters plus dots without measuring.
	 */
	private String trim(String text, int maxWidth) {
		if (text == null || maxWidth <= 0) return "";
		String clean = safeText(text, "");
		if (clean.isEmpty()) return "";
		if (field_22793.method_1727(clean) <= maxWidth) return clean;
		String ellipsis = "...";
		int ellipsisWidth = field_22793.method_1727(ellipsis);
		if (maxWidth <= ellipsisWidth) return "";

		try {
			return field_22793.method_27523(clean, maxWidth - ellipsisWidth) + ellipsis;
		} catch (RuntimeException exception) {
			return clean.length() > 24 ? clean.substring(0, 24) + ellipsis : clean;
		}
	}

	/**
	 * Removes control characters and all UTF-16 surrogates, which drops characters outside the
	 * basic plane, then trims. Blank input, or nothing left after cleaning, gives the fallback.
	 */
	private String safeText(String text, String fallback) {
		if (text == null || text.isBlank()) return fallback;
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isISOControl(c) || Character.isSurrogate(c)) continue;
			builder.append(c);
		}
		String clean = builder.toString().trim();
		return clean.isEmpty() ? fallback : clean;
	}

	/**
	 * NaN, infinite and negative times become zero.
	 */
	private float safeSeconds(float seconds) {
		return Float.isNaN(seconds) || Float.isInfinite(seconds) || seconds < 0.0f ? 0.0f : seconds;
	}

	/**
	 * Zero or invalid durations show "--:--".
	 */
	private String formatOptionalTime(float seconds) {
		return safeSeconds(seconds) <= 0.0f ? "--:--" : formatTime(seconds);
	}

	/**
	 * Whole minutes and zero-padded seconds, with fractions dropped: 125.7 gives 2:05.
	 */
	private String formatTime(float seconds) {
		int totalSeconds = (int) safeSeconds(seconds);
		return String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
	}

	// ---- Clipboard ----

	private String readClipboard() {
		// Tries the client's field_1774 first, then the AWT system clipboard, and falls back to
		// the last text kept in clipboard. Each failure is swallowed, so a paste attempt does not
		// throw.
		try {
			class_310 client = class_310.method_1551();
			if (client != null && client.field_1774 != null) {
				String text = client.field_1774.method_1460();
				if (text != null) { clipboard = text; return text; }
			}
		} catch (Exception ignored) {}
		try {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
				Object data = cb.getData(DataFlavor.stringFlavor);
				if (data instanceof String text) { clipboard = text; return text; }
			}
		} catch (Exception ignored) {}
		return clipboard;
	}

	/**
	 * Stores the text locally first, then writes it through field_1774 and stops there. The AWT
	 * clipboard is tried only when that path is unavailable or throws.
	 */
	private void writeClipboard(String text) {
		clipboard = text == null ? "" : text;
		try {
			class_310 client = class_310.method_1551();
			if (client != null && client.field_1774 != null) {
				client.field_1774.method_1455(clipboard);
				return;
			}
		} catch (Exception ignored) {}
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(clipboard), null);
		} catch (Exception ignored) {}
	}

	/**
	 * Centers by measured width but never starts left of x, so text wider than the box runs over
	 * to the right.
	 */
	private void drawCenteredText(class_332 context, String text, int x, int y, int width, int color) {
		String clean = safeText(text, "");
		context.method_51433(field_22793, clean, x + Math.max(0, (width - field_22793.method_1727(clean)) / 2), y, color, false);
	}

	// ---- Add track tab ----------------------------------------------------

	private void renderAddTrack(class_332 context, int x, int y, int width, int height, int mouseX, int mouseY) {
		// The form stacks top to bottom: heading 14, audio drop box 40, title 30, artist 30, cover
		// box 36, then lyrics filling the space above the buttons. handleAddTrackClick rebuilds
		// these offsets as 10+14+40 and onward, so both must change together.
		int lx = x + 12;
		int fullW = width - 24;
		int cy = y + 10;
		int buttonY = y + height - 24;

		context.method_51433(field_22793, "Add Music", lx, cy, COLOR_ACCENT, true); cy += 14;
		drawAddBox(context, lx, cy, fullW, 34, "Drop OGG/MP3 file here", addDroppedAudioPath, mouseX, mouseY); cy += 40;
		drawAddInput(context, lx, cy, fullW, "Title", addTitle, addFocusedField == 0); cy += 30;
		drawAddInput(context, lx, cy, fullW, "Artist", addArtist, addFocusedField == 1); cy += 30;
		drawAddBox(context, lx, cy, fullW, 30, "Optional cover: drop PNG/JPG here", addDroppedCoverPath, mouseX, mouseY); cy += 36;

		// The lyrics box keeps at least 38 pixels even when that reaches into the button row on
		// short panels.
		int lyricsH = Math.max(38, buttonY - cy - 8);
		drawLyricsBox(context, lx, cy, fullW, lyricsH, "Optional lyrics: paste text or drop TXT here", addLyricsText, addDroppedLyricsPath, addFocusedField == 2, mouseX, mouseY);

		drawTextButton(context, lx, buttonY, 48, 16, "CLEAR", false, mouseX, mouseY);
		// ADD is drawn active only when audio, title and artist are all present.
		drawTextButton(context, x + width - 94, buttonY, 82, 16, "ADD", canSubmitAddTrack(), mouseX, mouseY);

		// Status messages show for four seconds beside CLEAR.
		if (!addMessage.isEmpty() && System.currentTimeMillis() - addMessageTime < 4000L) {
			context.method_51433(field_22793, trim(addMessage, fullW - 110), lx + 58, buttonY + 5, COLOR_MUTED, false);
		}
	}

	/**
	 * Once a file is set, the box switches to the drop-area color and shows the file name on a
	 * second line. Until then it reacts to hover.
	 */
	private void drawAddBox(class_332 context, int x, int y, int width, int height, String label, Path path, int mouseX, int mouseY) {
		boolean hovered = isWithinRect(mouseX, mouseY, x, y, width, height);
		int bg = path != null ? COLOR_DROP_AREA : (hovered ? COLOR_ROW_HOVER : COLOR_ROW);
		context.method_25294(x, y, x + width, y + height, bg);
		context.method_25294(x, y, x + width, y + 1, path != null ? COLOR_ACCENT : COLOR_BORDER);
		context.method_51433(field_22793, label, x + 8, y + 7, path != null ? readableTextOn(bg) : COLOR_TEXT, false);
		if (path != null && path.getFileName() != null) {
			context.method_51433(field_22793, trim(path.getFileName().toString(), width - 16), x + 8, y + 20, readableTextOn(bg), false);
		}
	}

	/**
	 * A label sits above a 16-pixel box at y+10, the rectangle the click handlers target. Empty
	 * values show "Required" in the dim color, and the cursor follows the trimmed text.
	 */
	private void drawAddInput(class_332 context, int x, int y, int width, String label, String value, boolean focused) {
		context.method_51433(field_22793, label, x, y, COLOR_MUTED, false);
		int boxY = y + 10;
		context.method_25294(x, boxY, x + width, boxY + 16, focused ? COLOR_PICKER_HOVER : COLOR_ROW);
		context.method_25294(x, boxY, x + width, boxY + 1, focused ? COLOR_ACCENT : COLOR_BORDER);
		String shown = value.isEmpty() ? "Required" : value;
		context.method_51433(field_22793, trim(shown, width - 12), x + 6, boxY + 5, value.isEmpty() ? COLOR_DIM : COLOR_TEXT, false);
		if (focused && (System.currentTimeMillis() - cursorBlinkStart) % 1000 < 500) {
			int cursorX = x + 6 + field_22793.method_1727(trim(value, width - 12));
			context.method_25294(cursorX, boxY + 3, cursorX + 1, boxY + 13, COLOR_TEXT);
		}
	}

	/**
	 * The box counts as filled when a file was dropped or the text is not blank. It previews the
	 * file name and up to two text lines while they fit above the bottom, or shows "No lyrics
	 * selected" when empty.
	 */
	private void drawLyricsBox(class_332 context, int x, int y, int width, int height, String label, String text, Path path, boolean focused, int mouseX, int mouseY) {
		boolean hovered = isWithinRect(mouseX, mouseY, x, y, width, height);
		boolean hasLyrics = path != null || (text != null && !text.isBlank());
		int bg = hasLyrics ? COLOR_DROP_AREA : (hovered || focused ? COLOR_ROW_HOVER : COLOR_ROW);
		context.method_25294(x, y, x + width, y + height, bg);
		context.method_25294(x, y, x + width, y + 1, focused ? COLOR_ACCENT : (hasLyrics ? COLOR_ACCENT : COLOR_BORDER));
		context.method_51433(field_22793, label, x + 8, y + 6, hasLyrics ? readableTextOn(bg) : COLOR_TEXT, false);

		int previewY = y + 19;
		if (path != null && path.getFileName() != null) {
			context.method_51433(field_22793, trim(path.getFileName().toString(), width - 16), x + 8, previewY, readableTextOn(bg), false);
			previewY += 10;
		}
		if (text != null && !text.isBlank() && previewY < y + height - 7) {
			String[] lines = normalizeLineEndings(text).split("\n", -1);
			for (int i = 0; i < lines.length && i < 2 && previewY < y + height - 7; i++, previewY += 10) {
				context.method_51433(field_22793, trim(lines[i], width - 16), x + 8, previewY, hasLyrics ? readableTextOn(bg) : COLOR_MUTED, false);
			}
		} else if (!hasLyrics && previewY < y + height - 7) {
			context.method_51433(field_22793, "No lyrics selected", x + 8, previewY, COLOR_DIM, false);
		}
	}

	/**
	 * Hit-tests the title and artist boxes, the lyrics box, CLEAR and ADD using offsets copied
	 * from renderAddTrack. The drop boxes are not click targets. A miss unfocuses the form and
	 * returns false, so the shared handlers still see the click.
	 */
	private boolean handleAddTrackClick(double mouseX, double mouseY, int x, int y) {
		int contentX = x + SIDEBAR_WIDTH, contentY = y + HEADER_HEIGHT;
		int width = backgroundWidth - SIDEBAR_WIDTH, height = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
		int lx = contentX + 12, fullW = width - 24;
		int buttonY = contentY + height - 24;
		int titleY = contentY + 10 + 14 + 40;
		int artistY = titleY + 30;
		int coverY = artistY + 30;
		int lyricsY = coverY + 36;
		int lyricsH = Math.max(38, buttonY - lyricsY - 8);

		if (isWithinRect(mouseX, mouseY, lx, titleY + 10, fullW, 16)) { clearAddSelection(); addFocusedField = 0; cursorBlinkStart = System.currentTimeMillis(); return true; }
		if (isWithinRect(mouseX, mouseY, lx, artistY + 10, fullW, 16)) { clearAddSelection(); addFocusedField = 1; cursorBlinkStart = System.currentTimeMillis(); return true; }
		if (isWithinRect(mouseX, mouseY, lx, lyricsY, fullW, lyricsH)) { clearAddSelection(); addFocusedField = 2; cursorBlinkStart = System.currentTimeMillis(); return true; }
		if (isWithinRect(mouseX, mouseY, lx, buttonY, 48, 16)) { clearAddForm(); setAddMessage("Cleared"); return true; }
		if (isWithinRect(mouseX, mouseY, contentX + width - 94, buttonY, 82, 16)) { submitAddTrack(); return true; }
		addFocusedField = -1;
		return false;
	}

	/**
	 * Sorts dropped files by type with TrackImportService, and later files of the same type
	 * replace earlier ones. An audio file may prefill title and artist from its name, and a lyrics
	 * file replaces the typed lyrics with its contents.
	 */
	private void handleAddDroppedFiles(List<Path> paths) {
		boolean accepted = false;
		for (Path path : paths) {
			if (TrackImportService.isAudioFile(path)) {
				addDroppedAudioPath = path;
				fillTitleArtistFromFile(path);
				accepted = true;
			} else if (TrackImportService.isCoverFile(path)) {
				addDroppedCoverPath = path;
				accepted = true;
			} else if (TrackImportService.isLyricsFile(path)) {
				addDroppedLyricsPath = path;
				addLyricsText = readLyricsFile(path);
				accepted = true;
			}
		}
		// When audio is set but neither a cover nor lyrics, the message says both are optional.
		if (accepted && addDroppedAudioPath != null && addDroppedCoverPath == null && addLyricsText.isBlank()) {
			setAddMessage("Cover and lyrics are optional. Add them now or submit without them.");
		} else {
			setAddMessage(accepted ? "File accepted" : "Drop OGG/MP3 audio, PNG/JPG cover, or TXT lyrics");
		}
	}

	/**
	 * Runs only while the title is blank. It drops a .ogg or .mp3 ending, then splits on the first
	 * " - ": "Band - Song.ogg" gives artist Band and title Song. Without a separator, underscores
	 * become spaces and the artist is left as it was. The bounds check needs text on both sides of
	 * the separator.
	 */
	private void fillTitleArtistFromFile(Path path) {
		if (path == null || path.getFileName() == null || !addTitle.isBlank()) return;
		String name = path.getFileName().toString();
		String lowerName = name.toLowerCase(Locale.ROOT);
		if (lowerName.endsWith(".ogg") || lowerName.endsWith(".mp3")) name = name.substring(0, name.length() - 4);
		int separator = name.indexOf(" - ");
		if (separator > 0 && separator < name.length() - 3) {
			addArtist = name.substring(0, separator).trim();
			addTitle = name.substring(separator + 3).trim();
		} else {
			addTitle = name.replace('_', ' ').trim();
		}
	}

	private boolean canSubmitAddTrack() {
		return addDroppedAudioPath != null && !addTitle.isBlank() && !addArtist.isBlank();
	}

	/**
	 * Imports through TrackImportService, removes any playlist entry with the same file path
	 * before appending, so importing a file again does not add a duplicate, and hands the list to
	 * updatePlaylist. On failure the form keeps its values and the error shows as the message.
	 */
	private void submitAddTrack() {
		if (!canSubmitAddTrack()) { setAddMessage("Audio file, title and artist are required"); return; }
		try {
			MusicTrack imported = TrackImportService.importTrack(addDroppedAudioPath, addDroppedCoverPath, addDroppedLyricsPath, addLyricsText, addTitle, addArtist);
			List<MusicTrack> tracks = audioPlayer.getPlaylist();
			tracks.removeIf(track -> track.getFilePath().equals(imported.getFilePath()));
			tracks.add(imported);
			audioPlayer.updatePlaylist(tracks);
			clearAddForm();
			setAddMessage("Added: " + imported.getDisplayName());
		} catch (Exception exception) {
			setAddMessage("Import failed: " + exception.getMessage());
			IngameMusicPlayer.LOGGER.warn("Could not import music track", exception);
		}
	}

	private void clearAddForm() {
		addDroppedAudioPath = null;
		addDroppedCoverPath = null;
		addDroppedLyricsPath = null;
		addTitle = "";
		addArtist = "";
		addLyricsText = "";
		addFocusedField = -1;
	}

	private void setAddMessage(String message) {
		addMessage = message;
		addMessageTime = System.currentTimeMillis();
	}

	/**
	 * Turns CR and LF into spaces, then cuts to maxLength characters.
	 */
	private String cleanSingleLineInput(String text, int maxLength) {
		String clean = text == null ? "" : text.replace("\r", " ").replace("\n", " ");
		return trimToLength(clean, maxLength);
	}

	/**
	 * Keeps only hex digits, uppercased, six at most: "#1db954ff" becomes 1DB954.
	 */
	private String cleanHexInput(String text) {
		String hex = text == null ? "" : text.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
		return trimToLength(hex, 6);
	}

	/**
	 * Every search edit passes through here. It caps the query at 64 characters and returns the
	 * library to the top, since the filtered list changes.
	 */
	private void replaceSearchText(String text) {
		searchQuery = cleanSingleLineInput(text, 64);
		scrollOffset = 0;
		searchSelectAll = false;
	}

	private String getAddFocusedText() {
		if (addFocusedField == 0) return addTitle;
		if (addFocusedField == 1) return addArtist;
		if (addFocusedField == 2) return addLyricsText;
		return "";
	}

	/**
	 * Replaces the whole focused field. Lyrics keep their line breaks, converted to LF, are capped
	 * at 12000 characters and detach any dropped lyrics file, so only the text is passed on
	 * import.
	 */
	private void replaceAddFocusedText(String text) {
		if (addFocusedField == 0) {
			addTitle = cleanSingleLineInput(text, 80);
		} else if (addFocusedField == 1) {
			addArtist = cleanSingleLineInput(text, 80);
		} else if (addFocusedField == 2) {
			addLyricsText = trimToLength(normalizeLineEndings(text == null ? "" : text), 12000);
			addDroppedLyricsPath = null;
		}
		clearAddSelection();
	}

	/**
	 * Select-all sets the field flag, and for lyrics a second flag that appendAddText and
	 * backspaceAddText check on their own.
	 */
	private void selectAddFieldAll() {
		addFieldSelectAll = true;
		if (addFocusedField == 2) addLyricsSelectAll = true;
		cursorBlinkStart = System.currentTimeMillis();
	}

	private void clearAddSelection() {
		addFieldSelectAll = false;
		addLyricsSelectAll = false;
	}

	private String getEditFocusedText() {
		if (editFocusedField == 0) return editTitle;
		if (editFocusedField == 1) return editArtist;
		if (editFocusedField == 2) return editLyricsText;
		return "";
	}

	private void replaceEditFocusedText(String text) {
		if (editFocusedField == 0) {
			editTitle = cleanSingleLineInput(text, 80);
		} else if (editFocusedField == 1) {
			editArtist = cleanSingleLineInput(text, 80);
		} else if (editFocusedField == 2) {
			editLyricsText = trimToLength(normalizeLineEndings(text == null ? "" : text), 12000);
			editLyricsPath = null;
			editLyricsRemoved = false;
		}
		clearEditSelection();
	}

	private void selectEditFieldAll() {
		editFieldSelectAll = true;
		if (editFocusedField == 2) editLyricsSelectAll = true;
		cursorBlinkStart = System.currentTimeMillis();
	}

	private void clearEditSelection() {
		editFieldSelectAll = false;
		editLyricsSelectAll = false;
	}

	private String getCustomFocusedText() {
		return customFocusedField >= 0 && customFocusedField < customFieldValues.length ? customFieldValues[customFocusedField] : "";
	}

	private void replaceCustomFocusedText(String text) {
		if (customFocusedField >= 0 && customFocusedField < customFieldValues.length) {
			customFieldValues[customFocusedField] = cleanHexInput(text);
			applyCustomField(customFocusedField);
		}
		customFieldSelectAll = false;
	}

	/**
	 * Adds text at the end of the focused field, since these fields have no cursor position. Title
	 * and artist turn line breaks into spaces and stop at 80 characters. For lyrics, a pending
	 * select-all clears the text first.
	 */
	private void appendAddText(String text) {
		if (addFocusedField == 0) {
			addTitle = trimToLength(addTitle + text.replace("\n", " ").replace("\r", " "), 80);
		} else if (addFocusedField == 1) {
			addArtist = trimToLength(addArtist + text.replace("\n", " ").replace("\r", " "), 80);
		} else if (addFocusedField == 2) {
			if (addLyricsSelectAll) { addLyricsText = ""; addLyricsSelectAll = false; }
			addLyricsText = trimToLength(addLyricsText + normalizeLineEndings(text), 12000);
			addDroppedLyricsPath = null;
		}
	}

	/**
	 * Removes the last character. On the lyrics field a pending select-all clears everything
	 * instead, and any lyrics edit detaches a dropped lyrics file.
	 */
	private void backspaceAddText() {
		if (addFocusedField == 0 && !addTitle.isEmpty()) {
			addTitle = addTitle.substring(0, addTitle.length() - 1);
		} else if (addFocusedField == 1 && !addArtist.isEmpty()) {
			addArtist = addArtist.substring(0, addArtist.length() - 1);
		} else if (addFocusedField == 2 && !addLyricsText.isEmpty()) {
			if (addLyricsSelectAll) { addLyricsText = ""; addLyricsSelectAll = false; }
			else addLyricsText = addLyricsText.substring(0, addLyricsText.length() - 1);
			addDroppedLyricsPath = null;
		}
	}

	private String trimToLength(String text, int maxLength) {
		return text.length() > maxLength ? text.substring(0, maxLength) : text;
	}

	/**
	 * Fraction of durationMs elapsed since startTime, clamped to 0..1. 130 ms into a 260 ms
	 * animation gives 0.5.
	 */
	private float animationProgress(long startTime, long durationMs) {
		if (durationMs <= 0L) return 1.0f;
		return Math.max(0.0f, Math.min(1.0f, (System.currentTimeMillis() - startTime) / (float) durationMs));
	}

	/**
	 * 1 - (1 - t)^3 starts fast and ends slow, so 0.5 maps to 0.875.
	 */
	private float easeOutCubic(float value) {
		float clamped = Math.max(0.0f, Math.min(1.0f, value));
		float inverse = 1.0f - clamped;
		return 1.0f - inverse * inverse * inverse;
	}

	/**
	 * Moves current a fixed fraction of the way to target per call. Called once per draw at
	 * strength 0.18, it closes 18 percent of the gap each time, so the speed depends on how often
	 * it runs.
	 */
	private float approach(float current, float target, float strength) {
		return current + (target - current) * Math.max(0.0f, Math.min(1.0f, strength));
	}

	/**
	 * A value between 0 and amount that follows a sine of the clock, with a period of about 1.63 s
	 * (2*pi*260 ms).
	 */
	private float softPulse(float amount) {
		return (0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 260.0)) * amount;
	}

	/**
	 * Scales the existing alpha and keeps the RGB. An alpha of 0xFF times 0.55 rounds to 140.
	 */
	private int withAlpha(int color, float alphaMultiplier) {
		int alpha = Math.max(0, Math.min(255, Math.round(((color >>> 24) & 0xFF) * alphaMultiplier)));
		return alpha << 24 | (color & 0x00FFFFFF);
	}

	/**
	 * Blends each channel linearly, alpha included. The amount is clamped, so 0 gives from and 1
	 * gives to. Halfway between 0xFF000000 and 0xFFFFFFFF gives 0xFF808080, because 127.5 rounds
	 * up.
	 */
	private int blendColor(int from, int to, float amount) {
		float t = Math.max(0.0f, Math.min(1.0f, amount));
		int a = Math.round(((from >>> 24) & 0xFF) + (((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * t);
		int r = Math.round(((from >>> 16) & 0xFF) + (((to >>> 16) & 0xFF) - ((from >>> 16) & 0xFF)) * t);
		int g = Math.round(((from >>> 8) & 0xFF) + (((to >>> 8) & 0xFF) - ((from >>> 8) & 0xFF)) * t);
		int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
		return a << 24 | r << 16 | g << 8 | b;
	}

	/**
	 * The left side lists playlist titles in a scrolling column 42 percent of the width, clamped
	 * to 118..172. The right side holds a form laid out like the Add tab, shown once a track is
	 * selected. handleEditTrackClick and the wheel handler recompute these numbers.
	 */
	private void renderEditTrack(class_332 context, int x, int y, int width, int height, int mouseX, int mouseY) {
		List<MusicTrack> tracks = audioPlayer.getPlaylist();
		if (tracks.isEmpty()) { drawCenteredText(context, "No tracks in your library", x, y + height / 2 - 5, width, COLOR_DIM); return; }
		// A selection past the list end, left after tracks were removed, is dropped.
		if (editSelectedTrackIndex >= tracks.size()) { editSelectedTrackIndex = -1; editFocusedField = -1; }
		int listWidth = Math.min(172, Math.max(118, width * 42 / 100));
		int listX = x + 8, listY = y + 8, listHeight = height - 16;
		int formX = listX + listWidth + 10;
		int formW = Math.max(96, x + width - formX - 10);

		context.method_51433(field_22793, "Tracks", listX, listY, COLOR_ACCENT, true);
		int rowTop = listY + 15, rowHeight = 20;
		// 17 pixels of the list height go to the heading, so a 150-pixel list with 20-pixel rows
		// shows (150-17)/20 = 6 rows.
		int visibleRows = Math.max(1, (listHeight - 17) / rowHeight);
		int maxEditScroll = Math.max(0, tracks.size() - visibleRows);
		editScrollOffset = Math.max(0, Math.min(editScrollOffset, maxEditScroll));
		context.method_44379(listX, rowTop, listX + listWidth, y + height - 8);
		int rowY = rowTop;
		for (int i = editScrollOffset; i < tracks.size() && i < editScrollOffset + visibleRows; i++) {
			MusicTrack track = tracks.get(i);
			boolean selected = i == editSelectedTrackIndex;
			boolean hovered = isWithinRect(mouseX, mouseY, listX, rowY, listWidth, rowHeight - 2);
			int bg = selected ? COLOR_HIGHLIGHT : (hovered ? COLOR_ROW_HOVER : COLOR_ROW);
			context.method_25294(listX, rowY, listX + listWidth, rowY + rowHeight - 2, bg);
			if (selected) context.method_25294(listX, rowY, listX + 2, rowY + rowHeight - 2, readableTextOn(bg));
			context.method_51433(field_22793, trim(track.getTitle(), listWidth - 12), listX + 6, rowY + 6, selected ? readableTextOn(bg) : COLOR_TEXT, false);
			rowY += rowHeight;
		}
		context.method_44380();

		if (maxEditScroll > 0) {
			int barX = listX + listWidth - 3, barY = rowTop, barH = Math.max(16, listHeight - 17);
			// Thumb height is visible rows over total rows, at least 14.
			int thumbH = Math.max(14, barH * visibleRows / tracks.size());
			int thumbY = barY + (int) ((barH - thumbH) * ((float) editScrollOffset / maxEditScroll));
			context.method_25294(barX, barY, barX + 2, barY + barH, COLOR_BORDER);
			context.method_25294(barX, thumbY, barX + 2, thumbY + thumbH, COLOR_ACCENT);
		}

		MusicTrack selectedTrack = getEditSelectedTrack();
		if (selectedTrack == null) { drawCenteredText(context, "Select a track to edit", formX, y + height / 2 - 5, formW, COLOR_DIM); return; }
		int buttonY = y + height - 24;
		int cy = y + 10;
		context.method_51433(field_22793, "Edit Track", formX, cy, COLOR_ACCENT, true); cy += 16;
		drawAddInput(context, formX, cy, formW, "Title", editTitle, editFocusedField == 0); cy += 30;
		drawAddInput(context, formX, cy, formW, "Artist", editArtist, editFocusedField == 1); cy += 30;
		String coverLabel = editCoverRemoved ? "Cover will be removed" : "Drop new PNG/JPG cover here";
		drawAddBox(context, formX, cy, formW, 30, coverLabel, editCoverRemoved ? null : editCoverPath, mouseX, mouseY); cy += 36;
		String lyricsLabel = editLyricsRemoved ? "Lyrics will be removed" : "Paste lyrics or drop TXT here";
		int statusY = buttonY - 13;
		// Lyrics take the space down to 4 pixels above the status line, at least 34.
		int lyricsH = Math.max(34, statusY - cy - 4);
		drawLyricsBox(context, formX, cy, formW, lyricsH, lyricsLabel, editLyricsRemoved ? "" : editLyricsText, editLyricsRemoved ? null : editLyricsPath, editFocusedField == 2, mouseX, mouseY);
		// RESET reloads the form from the track. NO COVER and NO LYR mark removals and light up
		// while active. SAVE is active when title and artist are filled.
		drawTextButton(context, formX, buttonY, 44, 16, "RESET", false, mouseX, mouseY);
		drawTextButton(context, formX + 50, buttonY, 64, 16, "NO COVER", editCoverRemoved, mouseX, mouseY);
		drawTextButton(context, formX + 120, buttonY, 54, 16, "NO LYR", editLyricsRemoved, mouseX, mouseY);
		drawTextButton(context, x + width - 70, buttonY, 58, 16, "SAVE", canSubmitEditTrack(), mouseX, mouseY);
		if (!editMessage.isEmpty() && System.currentTimeMillis() - editMessageTime < 4000L) {
			context.method_51433(field_22793, trim(editMessage, formW - 130), formX, statusY, COLOR_MUTED, false);
		}
	}

	/**
	 * List clicks map the row under the mouse to a playlist index and accept only rows that exist
	 * and lie in the visible window. Form clicks follow renderEditTrack's layout, with the title
	 * 26 pixels below the content top (10 + 16).
	 */
	private boolean handleEditTrackClick(double mouseX, double mouseY, int x, int y) {
		List<MusicTrack> tracks = audioPlayer.getPlaylist();
		int contentX = x + SIDEBAR_WIDTH, contentY = y + HEADER_HEIGHT;
		int width = backgroundWidth - SIDEBAR_WIDTH, height = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
		int listWidth = Math.min(172, Math.max(118, width * 42 / 100));
		int listX = contentX + 8, listY = contentY + 8, rowTop = listY + 15, rowHeight = 20;
		int visibleRows = Math.max(1, (height - 33) / rowHeight);
		if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= rowTop && mouseY <= contentY + height - 8) {
			// With scroll 3, a click 45 pixels below rowTop selects index 3 + 45/20 = 5.
			int clickedIndex = editScrollOffset + (int) ((mouseY - rowTop) / rowHeight);
			if (clickedIndex >= 0 && clickedIndex < tracks.size() && clickedIndex < editScrollOffset + visibleRows) {
				selectEditTrack(clickedIndex);
				return true;
			}
		}

		int formX = listX + listWidth + 10;
		int formW = Math.max(96, contentX + width - formX - 10);
		int buttonY = contentY + height - 24;
		int titleY = contentY + 26;
		int artistY = titleY + 30;
		int coverY = artistY + 30;
		int lyricsY = coverY + 36;
		int statusY = buttonY - 13;
		int lyricsH = Math.max(34, statusY - lyricsY - 4);
		if (getEditSelectedTrack() == null) { editFocusedField = -1; return false; }

		if (isWithinRect(mouseX, mouseY, formX, titleY + 10, formW, 16)) { clearEditSelection(); editFocusedField = 0; cursorBlinkStart = System.currentTimeMillis(); return true; }
		if (isWithinRect(mouseX, mouseY, formX, artistY + 10, formW, 16)) { clearEditSelection(); editFocusedField = 1; cursorBlinkStart = System.currentTimeMillis(); return true; }
		if (isWithinRect(mouseX, mouseY, formX, lyricsY, formW, lyricsH)) { clearEditSelection(); editFocusedField = 2; cursorBlinkStart = System.currentTimeMillis(); return true; }
		// RESET selects the same track again, rereading title, artist, cover and lyrics from it.
		if (isWithinRect(mouseX, mouseY, formX, buttonY, 44, 16)) { selectEditTrack(editSelectedTrackIndex); setEditMessage("Reset changes"); return true; }
		// The removals only mark the form. Nothing on disk changes until SAVE.
		if (isWithinRect(mouseX, mouseY, formX + 50, buttonY, 64, 16)) { editCoverPath = null; editCoverRemoved = true; setEditMessage("Cover will be removed on save"); return true; }
		if (isWithinRect(mouseX, mouseY, formX + 120, buttonY, 54, 16)) { editLyricsPath = null; editLyricsText = ""; editLyricsRemoved = true; setEditMessage("Lyrics will be removed on save"); return true; }
		if (isWithinRect(mouseX, mouseY, contentX + width - 70, buttonY, 58, 16)) { saveEditedTrack(); return true; }
		editFocusedField = -1;
		return false;
	}

	/**
	 * Uses only the first file that is a cover or lyrics file and ignores the rest. Either kind
	 * cancels its pending removal. Dropped lyrics are read into the text field, which then gets
	 * focus.
	 */
	private void handleEditDroppedFiles(List<Path> paths) {
		if (getEditSelectedTrack() == null) { setEditMessage("Select a track first"); return; }
		for (Path path : paths) {
			if (TrackImportService.isCoverFile(path)) {
				editCoverPath = path;
				editCoverRemoved = false;
				setEditMessage("Cover selected");
				return;
			} else if (TrackImportService.isLyricsFile(path)) {
				editLyricsPath = path;
				editLyricsText = readLyricsFile(path);
				editLyricsRemoved = false;
				editFocusedField = 2;
				setEditMessage("Lyrics selected");
				return;
			}
		}
		setEditMessage("Drop a PNG/JPG cover or TXT lyrics");
	}

	/**
	 * Loads the form from a playlist entry, and an out-of-range index clears the selection. Lyrics
	 * are read through the cache, so a file changed within the last second may still show its
	 * previous text.
	 */
	private void selectEditTrack(int index) {
		List<MusicTrack> tracks = audioPlayer.getPlaylist();
		if (index < 0 || index >= tracks.size()) { editSelectedTrackIndex = -1; editFocusedField = -1; return; }
		MusicTrack track = tracks.get(index);
		editSelectedTrackIndex = index;
		editTitle = safeText(track.getTitle(), "");
		editArtist = safeText(track.getArtist(), "");
		editCoverPath = track.getThumbnailPath();
		editCoverRemoved = false;
		editLyricsPath = track.getLyricsPath();
		editLyricsText = readLyricsFile(editLyricsPath);
		editLyricsRemoved = false;
		editFocusedField = -1;
		cursorBlinkStart = System.currentTimeMillis();
	}

	/**
	 * Looks the index up in the live playlist each time, so it returns null once the list has
	 * shrunk below it.
	 */
	private MusicTrack getEditSelectedTrack() {
		List<MusicTrack> tracks = audioPlayer.getPlaylist();
		return editSelectedTrackIndex >= 0 && editSelectedTrackIndex < tracks.size() ? tracks.get(editSelectedTrackIndex) : null;
	}

	private boolean canSubmitEditTrack() {
		return getEditSelectedTrack() != null && !editTitle.isBlank() && !editArtist.isBlank();
	}

	/**
	 * Saves in this order: copy the cover into the music folder if needed, write the lyrics,
	 * rewrite the metadata.json entry, update the in-memory track and playlist, then drop cached
	 * thumbnails and lyrics for both old and new paths so the next draw rereads them. If any file
	 * step throws, the in-memory track is left unchanged and the error is shown.
	 */
	private void saveEditedTrack() {
		MusicTrack selectedTrack = getEditSelectedTrack();
		if (selectedTrack == null) { setEditMessage("Select a track first"); return; }
		if (!canSubmitEditTrack()) { setEditMessage("Title and artist are required"); return; }
		try {
			Path oldCoverPath = selectedTrack.getThumbnailPath();
			Path oldLyricsPath = selectedTrack.getLyricsPath();
			Path finalCoverPath = null;
			if (!editCoverRemoved && editCoverPath != null) finalCoverPath = copyEditCoverIfNeeded(editCoverPath);
			Path finalLyricsPath = null;
			if (!editLyricsRemoved) finalLyricsPath = copyEditLyricsIfNeeded(editLyricsPath, editLyricsText, selectedTrack);
			// Blank lyrics text without the removal flag also removes the lyrics entry, because
			// copyEditLyricsIfNeeded returns null for blank text.
			updateTrackMetadata(selectedTrack, editTitle, editArtist, editCoverRemoved, finalCoverPath, editLyricsRemoved || finalLyricsPath == null, finalLyricsPath);
			List<MusicTrack> tracks = audioPlayer.getPlaylist();
			MusicTrack track = tracks.get(editSelectedTrackIndex);
			track.setTitle(editTitle);
			track.setArtist(editArtist);
			track.setThumbnailPath(editCoverRemoved ? null : finalCoverPath);
			track.setLyricsPath(!editLyricsRemoved && finalLyricsPath != null ? finalLyricsPath : null);
			audioPlayer.updatePlaylist(tracks);
			forgetThumbnail(oldCoverPath); forgetThumbnail(finalCoverPath);
			forgetLyrics(oldLyricsPath); forgetLyrics(finalLyricsPath);
			// The form is reloaded from the saved track, so its paths now point to the files that
			// were written.
			editCoverPath = track.getThumbnailPath();
			editLyricsPath = track.getLyricsPath();
			editLyricsText = readLyricsFile(editLyricsPath);
			editCoverRemoved = false;
			editLyricsRemoved = false;
			setEditMessage("Saved: " + track.getTitle());
		} catch (Exception exception) {
			setEditMessage("Save failed: " + exception.getMessage());
			IngameMusicPlayer.LOGGER.warn("Could not edit music metadata", exception);
		}
	}

	/**
	 * A cover already inside config/music_player is used where it is. Any other is copied into the
	 * covers folder there under a cleaned, unused name, so the metadata entry can hold a relative
	 * path.
	 */
	private Path copyEditCoverIfNeeded(Path source) throws IOException {
		Path musicDir = FabricLoader.getInstance().getConfigDir().resolve("music_player").toAbsolutePath().normalize();
		Path normalizedSource = source.toAbsolutePath().normalize();
		if (normalizedSource.startsWith(musicDir)) return normalizedSource;
		Path coversDir = musicDir.resolve("covers");
		Files.createDirectories(coversDir);
		String filename = sanitizeEditFileName(source.getFileName().toString(), "cover.png");
		return copyToUniqueEditPath(source, coversDir, filename);
	}

	/**
	 * Returns null for blank text. Lyrics already inside the music folder are overwritten in
	 * place. Otherwise a new file is made in lyrics/, named after the dropped file, or after the
	 * audio file when the lyrics were typed (song.ogg gives song.txt), with a suffix such as _2 if
	 * the name is taken. Line endings become LF before writing.
	 */
	private Path copyEditLyricsIfNeeded(Path source, String lyricsText, MusicTrack track) throws IOException {
		if (lyricsText == null || lyricsText.isBlank()) return null;
		Path musicDir = FabricLoader.getInstance().getConfigDir().resolve("music_player").toAbsolutePath().normalize();
		Path lyricsDir = musicDir.resolve("lyrics");
		Files.createDirectories(lyricsDir);
		Path target = null;
		if (source != null) {
			Path normalizedSource = source.toAbsolutePath().normalize();
			if (normalizedSource.startsWith(musicDir)) target = normalizedSource;
		}
		if (target == null) {
			String fallbackName = stripExtension(track.getFilePath().getFileName().toString()) + ".txt";
			String filename = source == null || source.getFileName() == null ? sanitizeEditFileName(fallbackName, "lyrics.txt") : sanitizeEditFileName(source.getFileName().toString(), fallbackName);
			target = uniqueEditPath(lyricsDir, filename);
		}
		Files.writeString(target, normalizeLineEndings(lyricsText), StandardCharsets.UTF_8);
		return target;
	}

	/**
	 * Reads metadata.json and keeps its other content, starting from a new object if the file is
	 * absent, does not parse, or is not an object. The entry is keyed by the audio file name, and
	 * title and artist are trimmed. Cover and lyrics are stored relative to the music folder with
	 * forward slashes, or removed; with neither a removal nor a new path, the existing key stays.
	 * The result is written back pretty-printed.
	 */
	private void updateTrackMetadata(MusicTrack track, String title, String artist, boolean removeCover, Path coverPath, boolean removeLyrics, Path lyricsPath) throws IOException {
		Path musicDir = FabricLoader.getInstance().getConfigDir().resolve("music_player");
		Path metadataFile = musicDir.resolve("metadata.json");
		Files.createDirectories(musicDir);
		JsonObject root = new JsonObject();
		if (Files.isRegularFile(metadataFile)) {
			try {
				JsonElement parsed = JsonParser.parseString(Files.readString(metadataFile, StandardCharsets.UTF_8));
				if (parsed != null && parsed.isJsonObject()) root = parsed.getAsJsonObject();
			} catch (RuntimeException ignored) {
				root = new JsonObject();
			}
		}
		JsonObject tracks;
		if (root.has("tracks") && root.get("tracks").isJsonObject()) {
			tracks = root.getAsJsonObject("tracks");
		} else {
			tracks = new JsonObject();
			root.add("tracks", tracks);
		}
		String filename = track.getFilePath().getFileName().toString();
		JsonObject entry = tracks.has(filename) && tracks.get(filename).isJsonObject() ? tracks.getAsJsonObject(filename) : new JsonObject();
		entry.addProperty("title", title.trim());
		entry.addProperty("artist", artist.trim());
		if (removeCover) {
			entry.remove("thumbnail");
		} else if (coverPath != null) {
			Path relativeCover = musicDir.toAbsolutePath().normalize().relativize(coverPath.toAbsolutePath().normalize());
			entry.addProperty("thumbnail", relativeCover.toString().replace('\\', '/'));
		}
		if (removeLyrics) {
			entry.remove("lyrics");
		} else if (lyricsPath != null) {
			Path relativeLyrics = musicDir.toAbsolutePath().normalize().relativize(lyricsPath.toAbsolutePath().normalize());
			entry.addProperty("lyrics", relativeLyrics.toString().replace('\\', '/'));
		}
		tracks.add(filename, entry);
		Files.writeString(metadataFile, GSON.toJson(root), StandardCharsets.UTF_8);
	}

	/**
	 * Files.copy without options throws if the target exists, which uniqueEditPath checks just
	 * before.
	 */
	private Path copyToUniqueEditPath(Path source, Path directory, String filename) throws IOException {
		Path target = uniqueEditPath(directory, filename);
		Files.copy(source, target);
		return target;
	}

	/**
	 * Appends _2, _3 and onward before the extension until the name is free, so cover.png becomes
	 * cover_2.png. A name without a dot gets the suffix at the end.
	 */
	private Path uniqueEditPath(Path directory, String filename) {
		String base = filename;
		String ext = "";
		int dot = filename.lastIndexOf('.');
		if (dot >= 0) { base = filename.substring(0, dot); ext = filename.substring(dot); }
		Path target = directory.resolve(filename);
		int counter = 2;
		while (Files.exists(target)) { target = directory.resolve(base + "_" + counter + ext); counter++; }
		return target;
	}

	/**
	 * In the base name, replaces characters other than letters, digits, dot, underscore, space and
	 * hyphen with underscores, trims, and turns spaces into underscores; the extension is
	 * lowercased. "My Cover (1).PNG" becomes My_Cover__1_.png, and an empty base returns the
	 * fallback.
	 */
	private String sanitizeEditFileName(String filename, String fallback) {
		String ext = "";
		String base = filename;
		int dot = filename.lastIndexOf('.');
		if (dot >= 0) { base = filename.substring(0, dot); ext = filename.substring(dot).toLowerCase(Locale.ROOT); }
		base = base.replaceAll("[^A-Za-z0-9._ -]", "_").trim().replace(' ', '_');
		if (base.isBlank()) return fallback;
		return base + ext;
	}

	private String stripExtension(String filename) {
		int dot = filename.lastIndexOf('.');
		return dot >= 0 ? filename.substring(0, dot) : filename;
	}

	private void setEditMessage(String message) {
		editMessage = message;
		editMessageTime = System.currentTimeMillis();
	}

	/**
	 * Same end-of-field editing as appendAddText. Any lyrics edit also detaches the lyrics file
	 * and cancels a pending removal.
	 */
	private void appendEditText(String text) {
		if (editFocusedField == 0) {
			editTitle = trimToLength(editTitle + text.replace("\n", " ").replace("\r", " "), 80);
		} else if (editFocusedField == 1) {
			editArtist = trimToLength(editArtist + text.replace("\n", " ").replace("\r", " "), 80);
		} else if (editFocusedField == 2) {
			if (editLyricsSelectAll) { editLyricsText = ""; editLyricsSelectAll = false; }
			editLyricsText = trimToLength(editLyricsText + normalizeLineEndings(text), 12000);
			editLyricsPath = null;
			editLyricsRemoved = false;
		}
	}

	/**
	 * Same as backspaceAddText. Editing lyrics also cancels a pending removal.
	 */
	private void backspaceEditText() {
		if (editFocusedField == 0 && !editTitle.isEmpty()) {
			editTitle = editTitle.substring(0, editTitle.length() - 1);
		} else if (editFocusedField == 1 && !editArtist.isEmpty()) {
			editArtist = editArtist.substring(0, editArtist.length() - 1);
		} else if (editFocusedField == 2 && !editLyricsText.isEmpty()) {
			if (editLyricsSelectAll) { editLyricsText = ""; editLyricsSelectAll = false; }
			else editLyricsText = editLyricsText.substring(0, editLyricsText.length() - 1);
			editLyricsPath = null;
			editLyricsRemoved = false;
		}
	}

	private void renderLyricsPanel(class_332 context, MusicTrack track, int x, int y, int width, int height) {
		context.method_25294(x, y, x + width, y + height, COLOR_ROW);
		context.method_25294(x, y, x + width, y + 1, COLOR_ACCENT);
		context.method_51433(field_22793, "Lyrics", x + 6, y + 5, COLOR_ACCENT, true);
		String lyrics = loadLyricsText(track);
		if (lyrics.isBlank()) { context.method_51433(field_22793, "No lyrics added", x + 6, y + 20, COLOR_DIM, false); return; }
		String[] lines = normalizeLineEndings(lyrics).split("\n", -1);
		int lineH = 10, textY = y + 18;
		int viewH = Math.max(10, height - 22);
		// The total height is at least the view height, so short lyrics have no scroll range. The
		// wheel handler only floors the offset, and this clamp applies the upper limit.
		int totalH = Math.max(viewH, lines.length * lineH);
		int maxLyricsScroll = Math.max(0, totalH - viewH);
		playingLyricsScrollOffset = Math.max(0, Math.min(playingLyricsScrollOffset, maxLyricsScroll));
		int firstLine = playingLyricsScrollOffset / lineH;
		int yOffset = playingLyricsScrollOffset % lineH;
		context.method_44379(x + 4, textY, x + width - 4, y + height - 4);
		for (int i = firstLine, drawY = textY - yOffset; i < lines.length && drawY < y + height - 4; i++, drawY += lineH) {
			String line = lines[i].isEmpty() ? " " : lines[i];
			context.method_51433(field_22793, trim(line, width - 14), x + 6, drawY, COLOR_TEXT, false);
		}
		context.method_44380();
		if (maxLyricsScroll > 0) {
			int barX = x + width - 4, thumbH = Math.max(10, viewH * viewH / totalH);
			int thumbY = textY + (int) ((viewH - thumbH) * ((float) playingLyricsScrollOffset / maxLyricsScroll));
			context.method_25294(barX, textY, barX + 2, textY + viewH, COLOR_BORDER);
			context.method_25294(barX, thumbY, barX + 2, thumbY + thumbH, COLOR_ACCENT);
		}
	}

	/**
	 * A null track gives empty text.
	 */
	private String loadLyricsText(MusicTrack track) { return track == null ? "" : readLyricsFile(track.getLyricsPath()); }

	/**
	 * Reads in two cache levels. Within a second of the last disk check, the cached text is
	 * returned with no I/O. After that the file is stat'ed and read again only if its modification
	 * time changed. An absent file clears the cache and reads as empty, and read errors also give
	 * empty text.
	 */
	private String readLyricsFile(Path path) {
		if (path == null) return "";
		try {
			Path normalized = path.toAbsolutePath().normalize();
			long now = System.currentTimeMillis();
			Long nextCheck = LYRICS_NEXT_CHECK.get(normalized);
			String cached = LYRICS_CACHE.get(normalized);
			// nextCheck is stored only after a successful stat, so a path that has never been
			// checked always goes to disk.
			if (cached != null && nextCheck != null && now < nextCheck) return cached;
			if (!Files.isRegularFile(normalized)) { forgetLyrics(normalized); return ""; }
			long modified = Files.getLastModifiedTime(normalized).toMillis();
			LYRICS_NEXT_CHECK.put(normalized, now + LYRICS_CHECK_INTERVAL_MS);
			Long cachedModified = LYRICS_LAST_MODIFIED.get(normalized);
			if (cached != null && cachedModified != null && cachedModified == modified) return cached;
			String lyrics = Files.readString(normalized, StandardCharsets.UTF_8);
			LYRICS_CACHE.put(normalized, lyrics);
			LYRICS_LAST_MODIFIED.put(normalized, modified);
			return lyrics;
		} catch (IOException exception) {
			return "";
		}
	}

	private void forgetLyrics(Path path) {
		if (path == null) return;
		Path normalizedPath = path.toAbsolutePath().normalize();
		LYRICS_CACHE.remove(normalizedPath);
		LYRICS_LAST_MODIFIED.remove(normalizedPath);
		LYRICS_NEXT_CHECK.remove(normalizedPath);
	}

	/**
	 * Converts CRLF and lone CR to LF, and null to empty.
	 */
	private String normalizeLineEndings(String value) { return value == null ? "" : value.replace("\r\n", "\n").replace('\r', '\n'); }

	/**
	 * Reports whether the mouse is over the preset tile block, using the same 52-pixel offset and
	 * row math as buildCustomizeLines. The block height leaves out the gap after the last row.
	 */
	private boolean isOverThemePresetPicker(double mouseX, double mouseY, int panelX, int panelY) {
		int contentX = panelX + SIDEBAR_WIDTH, contentY = panelY + HEADER_HEIGHT, width = backgroundWidth - SIDEBAR_WIDTH;
		int pickerX = contentX + 12, pickerY = contentY + 10 + 14 + 14 + 14 - customizeScrollOffset;
		int pickerW = width - 24, pickerGap = 4, pickerTileH = 18;
		int pickerCols = getThemePresetColumns(width), pickerRows = (THEME_PRESETS.length + pickerCols - 1) / pickerCols;
		int pickerH = pickerRows * (pickerTileH + pickerGap) - pickerGap;
		return isWithinRect(mouseX, mouseY, pickerX, pickerY, pickerW, pickerH);
	}

	// ---- Mouse / keyboard / scroll ----

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// Layout is recomputed so hit tests use the current panel size. Only button 0 is handled
		// here, and the sidebar is checked first. METADATA and CUSTOMIZE end routing with their
		// own handler's result, so the search box and player bar are not hit-tested on those tabs.
		updateLayoutSize();
		int x = getPanelX(), y = getPanelY();
		if (button == 0) {
			if (handleSidebarClick(mouseX, mouseY, x, y)) return true;
			if (selectedTab == Tab.METADATA) {
				return handleMetadataClick(mouseX, mouseY, x, y);
			}
			if (selectedTab == Tab.CUSTOMIZE) return handleCustomizeClick(mouseX, mouseY, x, y);
			if (selectedTab == Tab.ADD) {
				if (handleAddTrackClick(mouseX, mouseY, x, y)) return true;
			}
			if (selectedTab == Tab.EDIT) {
				if (handleEditTrackClick(mouseX, mouseY, x, y)) return true;
			}
			// Add and Edit clicks that miss their forms fall through to the search box, track
			// list, progress bar, transport buttons and volume, in that order.
			if (handleSearchClick(mouseX, mouseY, x, y)) return true;
			if (handleTrackListClick(mouseX, mouseY, x, y)) return true;
			if (handleProgressBarClick(mouseX, mouseY, x, y)) return true;
			if (handleControlsClick(mouseX, mouseY, x, y)) return true;
			if (handleVolumeClick(mouseX, mouseY, x, y)) return true;
		}
		return super.method_25402(mouseX, mouseY, button);
	}

	/**
	 * Any click that reaches this and misses the box unfocuses the search.
	 */
	private boolean handleSearchClick(double mouseX, double mouseY, int x, int y) {
		int searchBoxX = getSearchBoxX(x), searchBoxY = getSearchBoxY(y), searchBoxWidth = getSearchBoxWidth();
		if (mouseX >= searchBoxX && mouseX <= searchBoxX + searchBoxWidth && mouseY >= searchBoxY && mouseY <= searchBoxY + 16) {
			searchFocused = true;
			searchSelectAll = false;
			cursorBlinkStart = System.currentTimeMillis();
			return true;
		}
		searchFocused = false;
		return false;
	}

	/**
	 * Finds the 34-pixel slot under the mouse using the target scroll, clamped. A hit resets
	 * scroll offsets, every field's focus and the dropdown, and starts the tab animation only when
	 * the tab actually changes.
	 */
	private boolean handleSidebarClick(double mouseX, double mouseY, int x, int y) {
		int sidebarY = y + HEADER_HEIGHT, sidebarHeight = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
		if (mouseX < x || mouseX > x + SIDEBAR_WIDTH || mouseY < sidebarY || mouseY > sidebarY + sidebarHeight) return false;
		sidebarScrollOffset = Math.max(0, Math.min(sidebarScrollOffset, getSidebarMaxScroll()));
		int tabY = sidebarY + 8 - sidebarScrollOffset;
		for (Tab tab : Tab.values()) {
			if (mouseX >= x + 6 && mouseX <= x + SIDEBAR_WIDTH - 6 && mouseY >= tabY && mouseY <= tabY + 28) {
				if (selectedTab != tab) tabChangedAt = System.currentTimeMillis();
				selectedTab = tab;
				scrollOffset = 0;
				infoScrollOffset = 0;
				customizeScrollOffset = 0;
				searchFocused = false;
				metadataFocused = false;
				metadataScrollCol = 0;
				customFocusedField = -1;
				addFocusedField = -1;
				editFocusedField = -1;
				jsonDropdownOpen = false;
				// The open file is loaded again on each visit, since other tabs write it too; only
				// unsaved edits survive switching tabs.
				if (tab == Tab.METADATA && (metadataText.isEmpty() || metadataText.equals(metadataOriginal))) {
					loadJsonFile(editingTheme);
				}
				return true;
			}
			tabY += 34;
		}
		return false;
	}

	/**
	 * The row index is taken from the search-filtered list, so the track is mapped back to its
	 * playlist index by file path before playTrack. Rows start 24 pixels below the content top,
	 * under the column headings.
	 */
	private boolean handleTrackListClick(double mouseX, double mouseY, int x, int y) {
		if (selectedTab != Tab.LIBRARY) return false;

		int contentX = x + SIDEBAR_WIDTH, contentY = y + HEADER_HEIGHT + 24;
		int contentWidth = backgroundWidth - SIDEBAR_WIDTH, contentBottom = y + backgroundHeight - PLAYER_BAR_HEIGHT;
		int rowIndex = (int) ((mouseY - contentY) / ROW_HEIGHT) + scrollOffset;
		if (mouseX < contentX + 6 || mouseX > contentX + contentWidth - 6 || mouseY < contentY || mouseY > contentBottom) return false;

		List<MusicTrack> tracks = getFilteredTracks();
		if (rowIndex < 0 || rowIndex >= tracks.size()) return false;

		int trackIndex = findPlaylistIndex(tracks.get(rowIndex));
		if (trackIndex >= 0) {
			audioPlayer.playTrack(trackIndex);
			return true;
		}
		return false;
	}

	/**
	 * First playlist entry with an equal file path, or -1.
	 */
	private int findPlaylistIndex(MusicTrack track) {
		List<MusicTrack> tracks = audioPlayer.getPlaylist();
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).getFilePath().equals(track.getFilePath())) return i;
		}
		return -1;
	}

	/**
	 * Seeks to the clicked fraction of the bar width: a click 100 pixels into a 456-pixel bar
	 * seeks to about 0.22. The hit area reaches 3 pixels above and below the 3-pixel bar.
	 */
	private boolean handleProgressBarClick(double mouseX, double mouseY, int x, int y) {
		int barY = y + backgroundHeight - PLAYER_BAR_HEIGHT, progressX = x + 12, progressY = barY + 41, progressWidth = backgroundWidth - 24;
		if (mouseX >= progressX && mouseX <= progressX + progressWidth && mouseY >= progressY - 3 && mouseY <= progressY + 6) {
			audioPlayer.seek((float) (mouseX - progressX) / progressWidth);
			return true;
		}
		return false;
	}

	/**
	 * Recomputes the same clamped start x as renderControls, so button widths and offsets must
	 * match it.
	 */
	private boolean handleControlsClick(double mouseX, double mouseY, int x, int y) {
		int barY = y + backgroundHeight - PLAYER_BAR_HEIGHT, controlY = getControlsY(barY);
		int leftEdge = getPanelX() + PANEL_MARGIN, rightEdge = getPanelX() + backgroundWidth - 138;
		int totalWidth = 210;
		int startX = Math.max(leftEdge, Math.min((x + backgroundWidth / 2) - totalWidth / 2, rightEdge - totalWidth));
		if (isWithinRect(mouseX, mouseY, startX, controlY, 34, 16)) { audioPlayer.toggleShuffle(); return true; }
		if (isWithinRect(mouseX, mouseY, startX + 40, controlY, 34, 16)) { audioPlayer.previous(); return true; }
		if (isWithinRect(mouseX, mouseY, startX + 84, controlY, 44, 16)) { audioPlayer.togglePlayPause(); return true; }
		if (isWithinRect(mouseX, mouseY, startX + 136, controlY, 34, 16)) { audioPlayer.next(); return true; }
		if (isWithinRect(mouseX, mouseY, startX + 176, controlY, 34, 16)) { audioPlayer.cycleRepeatMode(); return true; }
		return false;
	}

	/**
	 * Volume is the clicked fraction of the 86-pixel slider, which starts 96 pixels from the
	 * panel's right edge (124 - 28). The click also starts a drag, which method_25403 continues
	 * until button 0 is released.
	 */
	private boolean handleVolumeClick(double mouseX, double mouseY, int x, int y) {
		int barY = y + backgroundHeight - PLAYER_BAR_HEIGHT, sliderX = x + backgroundWidth - 96, sliderY = getControlsY(barY) + 17, sliderWidth = 86;
		if (mouseX >= sliderX && mouseX <= sliderX + sliderWidth && mouseY >= sliderY - 6 && mouseY <= sliderY + 6) {
			volumeDragging = true;
			audioPlayer.setVolume((float) (mouseX - sliderX) / sliderWidth);
			return true;
		}
		return false;
	}

	/**
	 * Checks preset tiles, then hex boxes, then the reset button, all shifted up by the current
	 * scroll. Choosing a preset clears field focus, and a miss clears it too.
	 */
	private boolean handleCustomizeClick(double mouseX, double mouseY, int x, int y) {
		int contentX = x + SIDEBAR_WIDTH, width = backgroundWidth - SIDEBAR_WIDTH, contentY = y + HEADER_HEIGHT;
		int fieldW = 80, fieldH = 14, rowH = 22;
		// Recompute same layout coordinates as buildCustomizeLines
		int ly = contentY + 10 + 14 + 14 + 14 - customizeScrollOffset;
		int pickerX = contentX + 12, pickerW = width - 24, pickerGap = 4, pickerTileH = 18;
		int pickerCols = getThemePresetColumns(width), pickerTileW = Math.max(92, (pickerW - pickerGap * (pickerCols - 1)) / pickerCols);
		for (int i = 0; i < THEME_PRESETS.length; i++) {
			int col = i % pickerCols, row = i / pickerCols;
			int tileX = pickerX + col * (pickerTileW + pickerGap), tileY = ly + row * (pickerTileH + pickerGap);
			if (isWithinRect(mouseX, mouseY, tileX, tileY, pickerTileW, pickerTileH)) { applyThemePreset(i); customFocusedField = -1; return true; }
		}
		int pickerRows = (THEME_PRESETS.length + pickerCols - 1) / pickerCols;
		ly += pickerRows * (pickerTileH + pickerGap) + 8;

		int fieldGridX = contentX + 12, fieldGridW = width - 24;
		int fieldCols = fieldGridW >= 330 ? 2 : 1, fieldGap = fieldCols > 1 ? 12 : 0;
		int fieldColW = (fieldGridW - fieldGap * (fieldCols - 1)) / fieldCols;
		int boxW = Math.min(fieldW, Math.max(68, fieldColW / 3));
		int fieldRows = (customFieldLabels.length + fieldCols - 1) / fieldCols;
		for (int i = 0; i < customFieldLabels.length; i++) {
			int col = i % fieldCols, row = i / fieldCols;
			int fieldX = fieldGridX + col * (fieldColW + fieldGap), fieldY = ly + row * rowH;
			int boxX = fieldX + fieldColW - boxW;
			if (isWithinRect(mouseX, mouseY, boxX, fieldY, boxW, fieldH)) {
				customFocusedField = i;
				customFieldSelectAll = false;
				cursorBlinkStart = System.currentTimeMillis();
				return true;
			}
		}
		// Skips the field rows plus the same 8 + 8 + 12 + 14 pixels of rule and help text as
		// buildCustomizeLines to reach the reset button.
		ly += fieldRows * rowH + 8 + 8 + 12 + 14;
		String resetLabel = "Restore default colors";
		int resetW = field_22793.method_1727(resetLabel) + 8;
		if (isWithinRect(mouseX, mouseY, contentX + 12, ly, resetW, 16)) { resetTheme(); return true; }
		customFocusedField = -1;
		return false;
	}

	/**
	 * Checks, in order, the breadcrumb toggle, the open dropdown, the four buttons and the text
	 * area. While the dropdown is open, any click closes it and is consumed.
	 */
	private boolean handleMetadataClick(double mouseX, double mouseY, int x, int y) {
		int contentX = x + SIDEBAR_WIDTH, contentY = y + HEADER_HEIGHT;
		int width = backgroundWidth - SIDEBAR_WIDTH, height = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
		int buttonBarHeight = 24, statusBarHeight = 12;
		int editorTop = contentY + 4;
		int editorBottom = contentY + height - buttonBarHeight - statusBarHeight - 4;
		int contentTop = getEditorContentTop(editorTop);
		int buttonY = contentY + height - buttonBarHeight - 2;
		int gutterX = contentX + 4, textAreaX = gutterX + LINE_NUMBER_WIDTH;

		String currentFile = editingTheme ? "theme.json" : "metadata.json";
		String breadcrumb = "config \u203a music_player \u203a " + currentFile + "  \u25be";
		if (mouseX >= contentX + 8 && mouseX <= contentX + 8 + field_22793.method_1727(breadcrumb) && mouseY >= editorTop + 1 && mouseY <= editorTop + BREADCRUMB_H) {
			jsonDropdownOpen = !jsonDropdownOpen;
			return true;
		}

		if (jsonDropdownOpen) {
			int dropX = contentX + 8, dropY = editorTop + BREADCRUMB_H, dropH = 20;
			// Choosing metadata.json reloads only when the editor holds theme.json or is empty, so
			// unsaved metadata edits survive. Choosing theme.json always reloads it, discarding
			// unsaved edits.
			if (isWithinRect(mouseX, mouseY, dropX, dropY, 210, dropH)) { jsonDropdownOpen = false; if (editingTheme || metadataText.isEmpty()) { loadJsonFile(false); } return true; }
			if (isWithinRect(mouseX, mouseY, dropX, dropY + dropH, 210, dropH)) { jsonDropdownOpen = false; loadJsonFile(true); return true; }
			jsonDropdownOpen = false;
			return true;
		}

		// Toolbar buttons
		if (isWithinRect(mouseX, mouseY, contentX + 6, buttonY, 44, 16)) {
			// UNDO moves the current text onto the redo stack. The cursor is only clamped to the
			// restored text's length.
			if (!undoStack.isEmpty()) { redoStack.push(metadataText); metadataText = undoStack.pop(); metadataCursorPos = Math.min(metadataCursorPos, metadataText.length()); cursorBlinkStart = System.currentTimeMillis(); }
			return true;
		}
		if (isWithinRect(mouseX, mouseY, contentX + 56, buttonY, 44, 16)) {
			if (!redoStack.isEmpty()) { undoStack.push(metadataText); metadataText = redoStack.pop(); metadataCursorPos = Math.min(metadataCursorPos, metadataText.length()); cursorBlinkStart = System.currentTimeMillis(); }
			return true;
		}
		// RELOAD rereads the current file, discarding edits and history.
		if (isWithinRect(mouseX, mouseY, contentX + width - 116, buttonY, 52, 16)) {
			loadJsonFile(editingTheme);
			return true;
		}
		if (isWithinRect(mouseX, mouseY, contentX + width - 58, buttonY, 52, 16)) {
			saveMetadataText();
			return true;
		}

		// Click in text area
		if (mouseX >= gutterX && mouseX <= contentX + width - 4 && mouseY >= contentTop && mouseY < editorBottom) {
			metadataFocused = true;
			cursorBlinkStart = System.currentTimeMillis();
			// Map click to character position
			int clickedVisualLine = (int)((mouseY - contentTop - 2.0) / EDITOR_LINE_HEIGHT);
			int clickedLine = metadataScrollLine + clickedVisualLine;
			String[] lines = metadataText.split("\n", -1);
			clickedLine = Math.max(0, Math.min(clickedLine, lines.length - 1));
			// Find column by measuring text widths
			String lineText = lines[clickedLine];
			// The horizontal scroll offset is added back, as the text is drawn shifted left by it.
			int relativeX = (int) mouseX - textAreaX - 2 + metadataScrollCol;
			int col = 0;
			// Scans prefixes of the line until one is wider than the click, then picks the nearer
			// boundary. With prefixes 12 and 18 pixels wide and a click at 14, the left one wins.
			// A click past the end gives the line length, and a click in the gutter gives column
			// 0.
			for (int i = 0; i <= lineText.length(); i++) {
				String sub = lineText.substring(0, i);
				if (field_22793.method_1727(sub) <= relativeX) {
					col = i;
				} else {
					// Check midpoint of previous char
					if (i > 0) {
						int wBefore = field_22793.method_1727(lineText.substring(0, i - 1));
						int wAfter = field_22793.method_1727(sub);
						col = (relativeX - wBefore < wAfter - relativeX) ? (i - 1) : i;
					}
					break;
				}
			}
			metadataCursorPos = lineColToPos(metadataText, clickedLine, col);
			return true;
		}

		metadataFocused = false;
		return false;
	}

	@Override
	public void method_29638(List<Path> paths) {
		if (selectedTab == Tab.ADD) {
			handleAddDroppedFiles(paths);
			return;
		}
		if (selectedTab == Tab.EDIT) {
			handleEditDroppedFiles(paths);
			return;
		}
		super.method_29638(paths);
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		// While dragging, the volume follows the mouse x over the same slider as
		// handleVolumeClick. No clamping happens here.
		if (volumeDragging) {
			updateLayoutSize();
			int x = getPanelX();
			int sliderX = x + backgroundWidth - 96, sliderWidth = 86;
			audioPlayer.setVolume((float) (mouseX - sliderX) / sliderWidth);
			return true;
		}
		return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		// Only a release of button 0 ends the volume drag.
		if (button == 0) volumeDragging = false;
		return super.method_25406(mouseX, mouseY, button);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double verticalAmount) {
		// Routes the wheel by position first, then by tab. Over the sidebar each unit moves 18
		// pixels, and any nonzero input moves at least 18, so small fractional steps still scroll.
		updateLayoutSize();
		int panelX = getPanelX(), panelY = getPanelY();
		int sidebarY = panelY + HEADER_HEIGHT, sidebarHeight = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
		if (mouseX >= panelX && mouseX <= panelX + SIDEBAR_WIDTH && mouseY >= sidebarY && mouseY <= sidebarY + sidebarHeight) {
			int maxSidebarScroll = getSidebarMaxScroll();
			if (maxSidebarScroll > 0) {
				int scrollAmount = (int) (-verticalAmount * 18.0);
				if (scrollAmount == 0 && verticalAmount != 0.0) scrollAmount = verticalAmount < 0.0 ? 18 : -18;
				sidebarScrollOffset = Math.max(0, Math.min(maxSidebarScroll, sidebarScrollOffset + scrollAmount));
			}
			return true;
		}

		// Now Playing: scroll lyrics (verticalAmount up = scroll up, down = scroll down)
		if (selectedTab == Tab.NOW_PLAYING) {
			// Lyrics scroll moves 10 pixels per whole unit. The cast happens before the multiply,
			// so amounts below 1 move nothing. The upper limit is applied when the panel is drawn.
			int scrollAmount = (int)(-verticalAmount) * 10;
			playingLyricsScrollOffset = Math.max(0, playingLyricsScrollOffset + scrollAmount);
			return true;
		}

		// Metadata: scroll + horizontal scroll
		if (selectedTab == Tab.METADATA) {
			if (jsonDropdownOpen) return true;
			// Holding either Shift key scrolls the Json editor sideways by 8 pixels per unit.
			// Otherwise it moves one line per event, and renderMetadata applies the bottom limit.
			if (GLFW.glfwGetKey(class_310.method_1551().method_22683().method_4490(), GLFW.GLFW_KEY_LEFT_SHIFT) == GLFW.GLFW_PRESS || GLFW.glfwGetKey(class_310.method_1551().method_22683().method_4490(), GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS) {
				metadataScrollCol = Math.max(0, metadataScrollCol + (int)(-verticalAmount * 8.0));
			} else {
				if (verticalAmount > 0) metadataScrollLine = Math.max(0, metadataScrollLine - 1);
				else if (verticalAmount < 0) metadataScrollLine++;
			}
			return true;
		}

		if (selectedTab == Tab.INFO) {
			int scrollAmount = (int) (-verticalAmount) * 10;
			infoScrollOffset = Math.max(0, infoScrollOffset + scrollAmount);
			return true;
		}
		if (selectedTab == Tab.CUSTOMIZE) {
			int scrollAmount = (int)(-verticalAmount) * 10;
			customizeScrollOffset = Math.max(0, customizeScrollOffset + scrollAmount);
			return true;
		}

		if (selectedTab == Tab.EDIT) {
			// Edit list scroll is clamped here with the same visible-row formula as
			// renderEditTrack.
			List<MusicTrack> tracks = audioPlayer.getPlaylist();
			int contentHeight = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
			int visibleRows = Math.max(1, (contentHeight - 33) / 20);
			int maxEditScroll = Math.max(0, tracks.size() - visibleRows);
			if (verticalAmount > 0) editScrollOffset = Math.max(0, editScrollOffset - 1);
			else if (verticalAmount < 0) editScrollOffset = Math.min(maxEditScroll, editScrollOffset + 1);
			return true;
		}

		// Library scrolling uses maxScroll from the last draw and moves one row per event.
		if (selectedTab == Tab.LIBRARY && maxScroll > 0) {
			if (verticalAmount > 0) scrollOffset = Math.max(0, scrollOffset - 1);
			else if (verticalAmount < 0) scrollOffset = Math.min(maxScroll, scrollOffset + 1);
			return true;
		}

		return super.method_25401(mouseX, mouseY, verticalAmount);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// Keys go to the first focused target in this order: Edit field, Add field, Json editor,
		// hex field, search. Each target swallows every key while focused. Apart from the Json
		// editor, the text fields have no movable cursor: typing, paste and backspace work at the
		// end, and select-all makes the next edit replace the whole field.
		boolean ctrlDown = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
		// Edit and add text fields
		if (editFocusedField >= 0) {
			cursorBlinkStart = System.currentTimeMillis();
			if (keyCode == GLFW.GLFW_KEY_ESCAPE) { clearEditSelection(); editFocusedField = -1; return true; }
			if (ctrlDown) {
				if (keyCode == GLFW.GLFW_KEY_A) { selectEditFieldAll(); return true; }
				if (keyCode == GLFW.GLFW_KEY_C) { writeClipboard(getEditFocusedText()); return true; }
				if (keyCode == GLFW.GLFW_KEY_X) { writeClipboard(getEditFocusedText()); replaceEditFocusedText(""); return true; }
				if (keyCode == GLFW.GLFW_KEY_V) {
					String paste = readClipboard();
					if (paste != null && !paste.isEmpty()) {
						// Paste replaces the field under select-all and appends otherwise. Title
						// and artist lose line breaks either way.
						if (editFieldSelectAll || (editFocusedField == 2 && editLyricsSelectAll)) replaceEditFocusedText(paste); else appendEditText(paste);
					}
					clearEditSelection();
					return true;
				}
			}
			// Enter adds a line break in lyrics but ends editing in title or artist.
			if (keyCode == GLFW.GLFW_KEY_ENTER) {
				if (editFocusedField == 2) {
					if (editFieldSelectAll || editLyricsSelectAll) replaceEditFocusedText("\n"); else appendEditText("\n");
				} else {
					clearEditSelection();
					editFocusedField = -1;
				}
				return true;
			}
			if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
				if (editFieldSelectAll || (editFocusedField == 2 && editLyricsSelectAll)) replaceEditFocusedText(""); else backspaceEditText();
				clearEditSelection();
				return true;
			}
			return true;
		}
		if (addFocusedField >= 0) {
			cursorBlinkStart = System.currentTimeMillis();
			if (keyCode == GLFW.GLFW_KEY_ESCAPE) { clearAddSelection(); addFocusedField = -1; return true; }
			if (ctrlDown) {
				if (keyCode == GLFW.GLFW_KEY_A) { selectAddFieldAll(); return true; }
				if (keyCode == GLFW.GLFW_KEY_C) { writeClipboard(getAddFocusedText()); return true; }
				if (keyCode == GLFW.GLFW_KEY_X) { writeClipboard(getAddFocusedText()); replaceAddFocusedText(""); return true; }
				if (keyCode == GLFW.GLFW_KEY_V) {
					String paste = readClipboard();
					if (paste != null && !paste.isEmpty()) {
						if (addFieldSelectAll || (addFocusedField == 2 && addLyricsSelectAll)) replaceAddFocusedText(paste); else appendAddText(paste);
					}
					clearAddSelection();
					return true;
				}
			}
			if (keyCode == GLFW.GLFW_KEY_ENTER) {
				if (addFocusedField == 2) {
					if (addFieldSelectAll || addLyricsSelectAll) replaceAddFocusedText("\n"); else appendAddText("\n");
				} else {
					clearAddSelection();
					addFocusedField = -1;
				}
				return true;
			}
			if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
				if (addFieldSelectAll || (addFocusedField == 2 && addLyricsSelectAll)) replaceAddFocusedText(""); else backspaceAddText();
				clearAddSelection();
				return true;
			}
			return true;
		}
		// Metadata editor keyboard nav
		if (metadataFocused) {
			cursorBlinkStart = System.currentTimeMillis();
			if (ctrlDown) {
				// Ctrl+Z and Ctrl+Y move whole-text snapshots between the two stacks.
				if (keyCode == GLFW.GLFW_KEY_Z) { if (!undoStack.isEmpty()) { redoStack.push(metadataText); metadataText = undoStack.pop(); metadataCursorPos = Math.min(metadataCursorPos, metadataText.length()); } metadataSelectAll = false; return true; }
				if (keyCode == GLFW.GLFW_KEY_Y) { if (!redoStack.isEmpty()) { undoStack.push(metadataText); metadataText = redoStack.pop(); metadataCursorPos = Math.min(metadataCursorPos, metadataText.length()); } metadataSelectAll = false; return true; }
				if (keyCode == GLFW.GLFW_KEY_S) { saveMetadataText(); metadataSelectAll = false; return true; }
				// Ctrl+A draws no highlight. It moves the cursor to the end and makes the next
				// typed key, paste, Backspace or Delete replace or clear everything. Copy and cut
				// always take the whole text, selected or not.
				if (keyCode == GLFW.GLFW_KEY_A) {
					metadataSelectAll = true;
					metadataCursorPos = metadataText.length();
					return true;
				}
				if (keyCode == GLFW.GLFW_KEY_C) { writeClipboard(metadataText); return true; }
				// Cut clears the whole text and pushes an undo snapshot only when there was text.
				if (keyCode == GLFW.GLFW_KEY_X) {
					writeClipboard(metadataText);
					if (!metadataText.isEmpty()) metadataPushUndo();
					metadataText = "";
					metadataCursorPos = 0;
					metadataSelectAll = false;
					return true;
				}
				if (keyCode == GLFW.GLFW_KEY_V) {
					String paste = readClipboard();
					if (paste != null && !paste.isEmpty()) {
						metadataPushUndo();
						if (metadataSelectAll) {
							metadataText = paste;
							metadataCursorPos = metadataText.length();
						} else {
							// Without select-all, the paste is inserted at the cursor and the
							// cursor moves past it.
							metadataText = metadataText.substring(0, metadataCursorPos) + paste + metadataText.substring(metadataCursorPos);
							metadataCursorPos += paste.length();
						}
					}
					metadataSelectAll = false;
					return true;
				}
			}
			switch (keyCode) {
				case GLFW.GLFW_KEY_ESCAPE: metadataFocused = false; metadataSelectAll = false; return true;
				case GLFW.GLFW_KEY_ENTER:
					// Every edit pushes a full snapshot, so the 100-entry limit covers the last
					// 100 single edits.
					metadataPushUndo();
					if (metadataSelectAll) {
						metadataText = "\n";
						metadataCursorPos = 1;
					} else {
						metadataText = metadataText.substring(0, metadataCursorPos) + "\n" + metadataText.substring(metadataCursorPos);
						metadataCursorPos++;
					}
					metadataSelectAll = false;
					return true;
				case GLFW.GLFW_KEY_BACKSPACE:
					if (metadataSelectAll) {
						if (!metadataText.isEmpty()) metadataPushUndo();
						metadataText = "";
						metadataCursorPos = 0;
						metadataSelectAll = false;
					} else if (metadataCursorPos > 0) {
						metadataPushUndo();
						metadataText = metadataText.substring(0, metadataCursorPos - 1) + metadataText.substring(metadataCursorPos);
						metadataCursorPos--;
					}
					return true;
				case GLFW.GLFW_KEY_DELETE:
					if (metadataSelectAll) {
						if (!metadataText.isEmpty()) metadataPushUndo();
						metadataText = "";
						metadataCursorPos = 0;
						metadataSelectAll = false;
					} else if (metadataCursorPos < metadataText.length()) {
						metadataPushUndo();
						// Delete removes the character after the cursor and leaves the cursor
						// where it is.
						metadataText = metadataText.substring(0, metadataCursorPos) + metadataText.substring(metadataCursorPos + 1);
					}
					return true;
				case GLFW.GLFW_KEY_LEFT: metadataSelectAll = false; if (metadataCursorPos > 0) metadataCursorPos--; return true;
				case GLFW.GLFW_KEY_RIGHT: metadataSelectAll = false; if (metadataCursorPos < metadataText.length()) metadataCursorPos++; return true;
				case GLFW.GLFW_KEY_UP:
					metadataSelectAll = false;
					// Up and Down keep the column, which lineColToPos clamps to the target line's
					// length.
					int[] lc = posToLineCol(metadataText, metadataCursorPos);
					if (lc[0] > 0) metadataCursorPos = lineColToPos(metadataText, lc[0] - 1, lc[1]);
					return true;
				case GLFW.GLFW_KEY_DOWN:
					metadataSelectAll = false;
					int[] lc2 = posToLineCol(metadataText, metadataCursorPos);
					String[] lines = metadataText.split("\n", -1);
					if (lc2[0] < lines.length - 1) metadataCursorPos = lineColToPos(metadataText, lc2[0] + 1, lc2[1]);
					return true;
				case GLFW.GLFW_KEY_HOME: metadataSelectAll = false;
					int[] lc3 = posToLineCol(metadataText, metadataCursorPos);
					metadataCursorPos = lineColToPos(metadataText, lc3[0], 0);
					return true;
				case GLFW.GLFW_KEY_END: metadataSelectAll = false;
					int[] lc4 = posToLineCol(metadataText, metadataCursorPos);
					String[] linesEnd = metadataText.split("\n", -1);
					metadataCursorPos = lineColToPos(metadataText, lc4[0], linesEnd[lc4[0]].length());
					return true;
			}
			// Any other key, including an unhandled shortcut, is swallowed while the editor has
			// focus.
			return true;
		}
		if (customFocusedField >= 0) {
			cursorBlinkStart = System.currentTimeMillis();
			// Enter and Escape just leave the hex field. The color was already applied and saved
			// on each edit.
			if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER) { customFieldSelectAll = false; customFocusedField = -1; return true; }
			if (ctrlDown) {
				if (keyCode == GLFW.GLFW_KEY_A) { customFieldSelectAll = true; return true; }
				if (keyCode == GLFW.GLFW_KEY_C) { writeClipboard(getCustomFocusedText()); return true; }
				if (keyCode == GLFW.GLFW_KEY_X) { writeClipboard(getCustomFocusedText()); replaceCustomFocusedText(""); return true; }
				if (keyCode == GLFW.GLFW_KEY_V) {
					String paste = readClipboard();
					// Appended pastes are filtered to hex digits and cut to six characters in
					// total, so digits past the sixth are lost.
					if (paste != null) {
						if (customFieldSelectAll) replaceCustomFocusedText(paste);
						else replaceCustomFocusedText(getCustomFocusedText() + paste);
					}
					customFieldSelectAll = false;
					return true;
				}
			}
			if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
				if (customFieldSelectAll) replaceCustomFocusedText("");
				else {
					String val = getCustomFocusedText();
					if (!val.isEmpty()) replaceCustomFocusedText(val.substring(0, val.length() - 1));
				}
				customFieldSelectAll = false;
				return true;
			}
			return true;
		}
		if (searchFocused) {
			cursorBlinkStart = System.currentTimeMillis();
			if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_ENTER) { searchSelectAll = false; searchFocused = false; return true; }
			if (ctrlDown) {
				if (keyCode == GLFW.GLFW_KEY_A) { searchSelectAll = true; return true; }
				if (keyCode == GLFW.GLFW_KEY_C) { writeClipboard(searchQuery); return true; }
				if (keyCode == GLFW.GLFW_KEY_X) { writeClipboard(searchQuery); replaceSearchText(""); return true; }
				if (keyCode == GLFW.GLFW_KEY_V) {
					String paste = readClipboard();
					if (paste != null && !paste.isEmpty()) {
						if (searchSelectAll) replaceSearchText(paste);
						else replaceSearchText(searchQuery + paste);
					}
					searchSelectAll = false;
					return true;
				}
			}
			// Backspace clears the query under select-all, or drops its last character; both paths
			// reset the list scroll.
			if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
				if (searchSelectAll) replaceSearchText("");
				else if (!searchQuery.isEmpty()) replaceSearchText(searchQuery.substring(0, searchQuery.length() - 1));
				searchSelectAll = false;
				return true;
			}
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean method_25400(char chr, int modifiers) {
		// Typed characters follow the same focus order as key presses. Control characters skip
		// every target and reach the superclass.
		String typed = Character.toString(chr);
		boolean validChar = !Character.isISOControl(chr);
		if (editFocusedField >= 0 && validChar) {
			if (editFieldSelectAll || (editFocusedField == 2 && editLyricsSelectAll)) replaceEditFocusedText(typed); else appendEditText(typed);
			clearEditSelection();
			cursorBlinkStart = System.currentTimeMillis();
			return true;
		}
		if (addFocusedField >= 0 && validChar) {
			if (addFieldSelectAll || (addFocusedField == 2 && addLyricsSelectAll)) replaceAddFocusedText(typed); else appendAddText(typed);
			clearAddSelection();
			cursorBlinkStart = System.currentTimeMillis();
			return true;
		}
		if (metadataFocused && validChar) {
			// Each typed character is its own undo step.
			metadataPushUndo();
			if (metadataSelectAll) {
				metadataText = typed;
				metadataCursorPos = typed.length();
			} else {
				metadataText = metadataText.substring(0, metadataCursorPos) + typed + metadataText.substring(metadataCursorPos);
				metadataCursorPos += typed.length();
			}
			metadataSelectAll = false;
			cursorBlinkStart = System.currentTimeMillis();
			return true;
		}
		if (customFocusedField >= 0 && validChar) {
			// Hex fields accept only 0-9 and A-F, uppercased, and ignore input once six digits are
			// present unless select-all is pending. Other characters are consumed without effect.
			String hex = typed.toUpperCase(Locale.ROOT);
			char c = hex.charAt(0);
			if ("0123456789ABCDEF".indexOf(c) >= 0) {
				if (customFieldSelectAll) replaceCustomFocusedText(Character.toString(c));
				else if (getCustomFocusedText().length() < 6) replaceCustomFocusedText(getCustomFocusedText() + c);
				customFieldSelectAll = false;
				cursorBlinkStart = System.currentTimeMillis();
			}
			return true;
		}
		// Search typing rebuilds the query through replaceSearchText, which caps its length and
		// resets the list scroll.
		if (searchFocused && validChar) {
			if (searchSelectAll) replaceSearchText(typed);
			else replaceSearchText(searchQuery + typed);
			searchSelectAll = false;
			cursorBlinkStart = System.currentTimeMillis();
			return true;
		}
		return super.method_25400(chr, modifiers);
	}

	private int getSidebarMaxScroll() {
		// The tab list is 8 pixels plus 34 per tab, and the scroll range is whatever exceeds the
		// sidebar. With a 380-pixel panel the sidebar is 270 tall, the 246 pixels of tabs fit, and
		// the range is zero.
		int sidebarHeight = backgroundHeight - HEADER_HEIGHT - PLAYER_BAR_HEIGHT;
		int totalTabsHeight = 8 + Tab.values().length * 34;
		return Math.max(0, totalTabsHeight - sidebarHeight);
	}

	/**
	 * The search box sits 12 pixels from the panel's right edge and is a third of the panel wide,
	 * clamped to 96..168, so a 480-pixel panel gives 160.
	 */
	private int getSearchBoxX(int x) { return x + backgroundWidth - getSearchBoxWidth() - 12; }
	private int getSearchBoxY(int y) { return y + 8; }
	private int getSearchBoxWidth() { return Math.min(168, Math.max(96, backgroundWidth / 3)); }
	/**
	 * Transport buttons sit 30 pixels above the panel bottom.
	 */
	private int getControlsY(int barY) { return barY + PLAYER_BAR_HEIGHT - 30; }

	/**
	 * Inclusive on all four edges, so a rectangle of width w covers w+1 pixel columns, matching
	 * the hover tests in the drawing code.
	 */
	private boolean isWithinRect(double mouseX, double mouseY, int x, int y, int width, int height) {
		return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
	}
}
