/*
 * Draws a Memory board as a grid of pre-rendered tile bitmaps and turns taps into moves on the
 * MemoryHelper kept in a shared GameState. It calls back into the hosting MemoryActivity, reached
 * by casting the context, for score, sounds, player turns and the win screen. Animal choice flows
 * from the all_animals array, filtered by PositionSwitcher, into animalIndices, then into the
 * shuffled position list in GameState; addPhotos takes one animal per pair from that list to fill
 * tileResIds and tileNames, whose indexes match both logoBitmaps and the values stored in the game
 * board. init must run before the first onSizeChanged, because sizing rebuilds every bitmap from
 * the arrays and state that init sets up. After the second tile of a pair is turned, a daemon
 * Timer posts afterTimeout back to the UI thread 600 ms later, and taps are refused while the game
 * reports it is waiting.
 */
package com.ixterio.animalsgame;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.medio.catchexception.CatchException;
import com.medio.myutilities.BitmapLoaderFromResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MemoryView - niestandardowy View wyświetlający planszę gry Memory.
 *
 * Renderowanie:
 * - onSizeChanged: oblicza layout planszy, odpowiednio skalując kafelki do dostępnego miejsca.
 * - onDraw: wyświetla kafelki na ekranie (pusty, zakryty albo odkryty ze zdjęciem zwierzaka).
 * - Bitmapy są pre-renderowane w loadPhotos() (zdjęcia) i loadNextUnknownBitmaps() (zakryte kafelki).
 *
 * Interakcja:
 * - onTouchEvent: obsługuje kliknięcia, wywołuje MemoryHelper.click().
 *   Gdy gra czeka na timeout, uruchamiane jest odliczanie (600ms).
 *
 * Dźwięki:
 * - tileNames[] przechowuje nazwy zasobów zwierząt użytych na planszy; są przekazywane
 *   do ((MemoryActivity)context).playSound().
 * - tileResIds[] zawiera identyfikatory zasobów drawable odpowiadające tileNames[].
 */
public class MemoryView extends View {

    // Bitmapa pomocnicza: obraz znaku zapytania lub tła kafelka
    private Bitmap questionBitmap;

    // Obecna rozmiar i pozycja kafelków oraz planszy
    private BoardLayout layout;

    // Stan gry - zawiera referencję do MemoryHelper oraz preferencji gracza
    private GameState gameState;

    // Bitmapy zakrytych kafelków
    private Bitmap[] unknownBitmaps;
    // Przechowuje właściwe bitmapy logo (odkryty stan kafelka - zdjęcie zwierzaka)
    private Bitmap[] logoBitmaps;
    // Przezroczysta bitmapa rysowana dla pustych pól planszy
    private Bitmap emptyBitmap;
    // Obiekt prowadzący odtwarzanie dźwięków
    private SoundManager soundManager = null;

    PositionSwitcher positionSwitcher = null; // Określa, które pozycje z all_animals biorą udział w grze
    /**
     * One entry per position of the all_animals array: that entry's integer, or 0 where
     * PositionSwitcher leaves the position out. Because positions are kept rather than compacted,
     * an index here is also an index into animalFiles.
     */
    private ArrayList<Integer> animalIndices = new ArrayList<>();

    // Palety kolorów (po 70 odcieni) dla zakrytych kafelków
    String[] yellowTones = {
            "#FDE992", "#FDE992", "#FDE992", "#FDE992", "#FDE992", "#FDE992", "#FDE992",
            "#FEDA6D", "#FEDA6D", "#FEDA6D", "#FEDA6D", "#FEDA6D", "#FEDA6D", "#FEDA6D",
            "#FEC450", "#FEC450", "#FEC450", "#FEC450", "#FEC450", "#FEC450", "#FEC450",
            "#FBB016", "#FBB016", "#FBB016", "#FBB016", "#FBB016", "#FBB016", "#FBB016",
            "#F68F2B", "#F68F2B", "#F68F2B", "#F68F2B", "#F68F2B", "#F68F2B", "#F68F2B",
            "#F3733A", "#F3733A", "#F3733A", "#F3733A", "#F3733A", "#F3733A", "#F3733A",
            "#F0564A", "#F0564A", "#F0564A", "#F0564A", "#F0564A", "#F0564A", "#F0564A",
            "#ED2055", "#ED2055", "#ED2055", "#ED2055", "#ED2055", "#ED2055", "#ED2055",
            "#EB507F", "#EB507F", "#EB507F", "#EB507F", "#EB507F", "#EB507F", "#EB507F",
            "#E589A8", "#E589A8", "#E589A8", "#E589A8", "#E589A8", "#E589A8", "#E589A8"
    };

    /**
     * Every palette holds 70 color strings, read as 10 rows of 7. In portrait,
     * loadNextUnknownBitmaps takes the color for row r and column c from index r*7+c; in landscape
     * it transposes the table into 7 rows of 10. yellowTones is index 0 of colorPalettes and this
     * one is index 1; that index is the value randomColorArray stores.
     */
    String[] blueTones = {
            "#1D9ED9", "#1D9ED9", "#1D9ED9", "#1D9ED9", "#1D9ED9", "#1D9ED9", "#1D9ED9",
            "#1D9ED9", "#1D9ED9", "#1D9ED9", "#1D9ED9", "#1D9ED9", "#1D9ED9", "#1D9ED9",
            "#23BAED", "#23BAED", "#23BAED", "#23BAED", "#23BAED", "#23BAED", "#23BAED",
            "#60C5F0", "#60C5F0", "#60C5F0", "#60C5F0", "#60C5F0", "#60C5F0", "#60C5F0",
            "#A3D8F5", "#A3D8F5", "#A3D8F5", "#A3D8F5", "#A3D8F5", "#A3D8F5", "#A3D8F5",
            "#BCE2F8", "#BCE2F8", "#BCE2F8", "#BCE2F8", "#BCE2F8", "#BCE2F8", "#BCE2F8",
            "#A3D8F5", "#A3D8F5", "#A3D8F5", "#A3D8F5", "#A3D8F5", "#A3D8F5", "#A3D8F5",
            "#60C5F0", "#60C5F0", "#60C5F0", "#60C5F0", "#60C5F0", "#60C5F0", "#60C5F0",
            "#23BAED", "#23BAED", "#23BAED", "#23BAED", "#23BAED", "#23BAED", "#23BAED",
            "#1BAFE5", "#1BAFE5", "#1BAFE5", "#1BAFE5", "#1BAFE5", "#1BAFE5", "#1BAFE5"
    };

    /**
     * Index 2 in colorPalettes.
     */
    String[] greenOrangeTones = {
            "#47c642", "#54c642", "#62c641", "#72c641", "#83c640", "#93c63f", "#a2c63e",
            "#54c642", "#62c641", "#72c641", "#83c640", "#93c63f", "#a2c63e", "#c8aa39",
            "#62c641", "#72c641", "#83c640", "#93c63f", "#a2c63e", "#c8aa39", "#d99136",
            "#72c641", "#83c640", "#93c63f", "#a2c63e", "#c8aa39", "#d99136", "#e77733",
            "#83c640", "#93c63f", "#a2c63e", "#c8aa39", "#d99136", "#e77733", "#f46030",
            "#93c63f", "#a2c63e", "#c8aa39", "#d99136", "#e77733", "#f46030", "#fa542f",
            "#a2c63e", "#c8aa39", "#d99136", "#e77733", "#f46030", "#fa542f", "#fe4d2e",
            "#c8aa39", "#d99136", "#e77733", "#f46030", "#fa542f", "#fe4d2e", "#ff4c2e",
            "#d99136", "#e77733", "#f46030", "#fa542f", "#fe4d2e", "#ff4c2e", "#ff4c2e",
            "#e77733", "#f46030", "#fa542f", "#fe4d2e", "#ff4c2e", "#ff4c2e", "#ff4c2e"
    };

    /**
     * Index 3 in colorPalettes.
     */
    String[] amberTealTones = {
            "#ffc44e", "#fdb012", "#f78f2c", "#f4733a", "#f0564a", "#ef1e55", "#ef3567",
            "#fdb012", "#f78f2c", "#f4733a", "#f0564a", "#ef1e55", "#ef3567", "#ef4f7d",
            "#f78f2c", "#f4733a", "#f0564a", "#ef1e55", "#ef3567", "#ef4f7d", "#f27094",
            "#f4733a", "#f0564a", "#ef1e55", "#ef3567", "#ef4f7d", "#f27094", "#e58aa9",
            "#f0564a", "#ef1e55", "#ef3567", "#ef4f7d", "#f27094", "#e78aa9", "#d3a1bc",
            "#ef1e55", "#ef3567", "#ef4f7d", "#f27094", "#e58aa9", "#d3a1bc", "#bb97b3",
            "#ef3567", "#ef4f7d", "#f27094", "#e58aa9", "#d3a1bc", "#bb97b3", "#9b93a0",
            "#ef4f7d", "#f27094", "#e58aa9", "#d3a1bc", "#bb97b3", "#9b93a0", "#728589",
            "#f27094", "#e58aa9", "#d3a1bc", "#bb97b3", "#9b93a0", "#728589", "#466f71",
            "#e58aa9", "#d3a1bc", "#bb97b3", "#9b93a0", "#728589", "#466f71", "#436b6a"
    };

    /**
     * Index 4 in colorPalettes; each row alternates two strings, so neighbouring columns of hidden
     * tiles take alternating entries.
     */
    String[] redPinkTones = {
            "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565",
            "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565",
            "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565",
            "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565",
            "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565",
            "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565",
            "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565",
            "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565",
            "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565",
            "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565", "#da4453", "#ed5565"
    };

    /**
     * Index 5 in colorPalettes; it uses the same two-string alternation in every row.
     */
    String[] skyBlueTones = {
            "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9",
            "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9",
            "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9",
            "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9",
            "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9",
            "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9",
            "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9",
            "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9",
            "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9",
            "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9", "#3bafda", "#4fc1e9"
    };

    /**
     * Index 6 in colorPalettes.
     */
    String[] brownOliveTones = {
            "#602f15", "#5a3815", "#564217", "#4f451a", "#413d18", "#2e2f12", "#1a1e09",
            "#793d1a", "#79501e", "#735c21", "#695e20", "#585422", "#3c4014", "#232b0e",
            "#985220", "#9b6b25", "#987d2a", "#8a7c2a", "#726f29", "#4c5418", "#2e3916",
            "#b66726", "#bf892d", "#bea134", "#ae9f32", "#8c8b2f", "#5e6a1f", "#3a4d20",
            "#d28132", "#d8a33b", "#d8bd47", "#cbbd40", "#a6a834", "#697d23", "#4b682d",
            "#e49a46", "#e8bc55", "#e6cf5b", "#dbd057", "#b6c03c", "#738e2a", "#5b8439",
            "#f1b360", "#f2cf70", "#efdd73", "#e5de71", "#c0cf4a", "#7fa335", "#669c45",
            "#f6c471", "#f6df8c", "#f5e88d", "#e9e682", "#c5d95a", "#8bb547", "#6eae52",
            "#f8cf81", "#f9e79e", "#f7ee9e", "#eaeb8e", "#c6dd69", "#97c45d", "#76bb62",
            "#f8d689", "#faeca8", "#f8f2a9", "#eaee97", "#bbd867", "#a4d477", "#81c577"
    };

    /**
     * Index 7 in colorPalettes.
     */
    String[] indigoPurpleTones = {
            "#086289", "#12628F", "#104B78", "#1A4275", "#22366D", "#333470", "#322158",
            "#0A6C9A", "#166595", "#114979", "#214A85", "#293A79", "#393678", "#3A215E",
            "#1275A6", "#1A679A", "#104577", "#264A87", "#364489", "#3C3478", "#48256C",
            "#1C7CAC", "#196396", "#12457B", "#2C4C8A", "#3D468C", "#403378", "#542976",
            "#1E7AAB", "#1C6094", "#204F87", "#2C4687", "#44488B", "#433076", "#612D80",
            "#1E72A2", "#1D598A", "#2B5896", "#2D4285", "#4E4D90", "#422871", "#713689",
            "#1D6A99", "#154978", "#2C5593", "#37478B", "#504A8D", "#4C2C76", "#753488",
            "#1E6392", "#124071", "#2D4D87", "#434E92", "#443A7C", "#5A327F", "#7D348A",
            "#1A5886", "#174071", "#2C4681", "#3E4484", "#46377A", "#5B2D7B", "#893891",
            "#164A73", "#22487A", "#253A72", "#42447F", "#3C2968", "#612F7B", "#863087"
    };

    /**
     * Index 8 in colorPalettes.
     */
    String[] goldMauveTones = {
            "#FDFA8D", "#F9F28D", "#F2E88C", "#ECDD8C", "#E5D18C", "#DDC48B", "#D5B78B",
            "#F5EC8C", "#EEE38C", "#E8D68B", "#E0CA8C", "#D8BC8B", "#D0AD8B", "#C79F8A",
            "#EADB8C", "#E3CE8C", "#DBC08B", "#D3B38B", "#CAA48B", "#C2958A", "#B98689",
            "#DEC58B", "#D5B88B", "#CDA98B", "#C49B8A", "#BC8B89", "#B37C8A", "#AA6F89",
            "#D0AE8B", "#C8A08A", "#BF918A", "#B7828A", "#AE7389", "#A66688", "#9E5988",
            "#C2978A", "#BA888A", "#B17989", "#A96B89", "#A15E88", "#9A5288", "#924787",
            "#B47E8A", "#AC7089", "#A36289", "#9C5588", "#954A88", "#8F4087", "#8A3787",
            "#A66889", "#9F5B88", "#984E88", "#914387", "#8C3A87", "#883287", "#863087",
            "#9A5288", "#934788", "#8E3D87", "#893487", "#863087", "#863087", "#863087",
            "#904087", "#8A3787", "#863087", "#863087", "#863087", "#863087", "#863087"
    };

    /**
     * Index 9 in colorPalettes.
     */
    String[] greenYellowTones = {
            "#5FB767", "#1CB36A", "#ADD036", "#00A66D", "#AFD136", "#AFD136", "#A8C933",
            "#009365", "#00A3AA", "#63BD68", "#ADD036", "#A3BD2D", "#AFD136", "#C9D52B",
            "#009365", "#00B16B", "#00A66D", "#ADD036", "#A5CD39", "#00A66D", "#C9D52B",
            "#8AA83F", "#00A3AA", "#00B16B", "#4CB648", "#AFD136", "#8AA83F", "#4CB648",
            "#009668", "#ADD036", "#63BD68", "#ADD036", "#00B16B", "#AFD136", "#CFDC27",
            "#8AA83F", "#008688", "#00B16B", "#007A93", "#63BD68", "#A3BD2D", "#80B23A",
            "#009668", "#00B16B", "#C9D52B", "#AFD136", "#A3BD2D", "#00B16B", "#E9E511",
            "#00B16B", "#4BA3DA", "#009668", "#8AA83F", "#CFDC27", "#80B23A", "#A9C338",
            "#00A66D", "#C9D52B", "#8AA83F", "#C9D52B", "#03943F", "#C9D52B", "#54B848",
            "#00B16B", "#00A3AA", "#009365", "#03943F", "#A8C933", "#C9D52B", "#54B848"
    };

    /**
     * Index 10 in colorPalettes.
     */
    String[] orangeAmberTones = {
            "#EAA122", "#AB9C36", "#F48120", "#FBAE17", "#F48120", "#D65B29", "#CB3727",
            "#FBB216", "#FBB216", "#D65B29", "#F48120", "#A57436", "#F1AF1D", "#D65B29",
            "#CD872D", "#D65B29", "#F48120", "#F16622", "#CB6828", "#B67732", "#F48120",
            "#B67732", "#ECD515", "#AB9C36", "#F1AF1D", "#F47F20", "#D65B29", "#CB3727",
            "#E8A91B", "#F48120", "#FBAE17", "#CD872D", "#F1AF1D", "#ECD515", "#982D1F",
            "#F6EB0F", "#EAA122", "#F48120", "#F48120", "#A57436", "#F48120", "#B67732",
            "#F48120", "#F7CE7C", "#F1AF1D", "#F1AF1D", "#F1AF1D", "#F16622", "#F16622",
            "#E9E511", "#F1AF1D", "#F7CE7C", "#F48120", "#F7CE7C", "#F1AF1D", "#CB3727",
            "#FBAE17", "#F7CE7C", "#F1AF1D", "#F48120", "#F16622", "#F48120", "#B67732",
            "#FBAE17", "#ECD515", "#F48120", "#F1AF1D", "#F48120", "#F1AF1D", "#982D1F"
    };

    /**
     * Index 11 in colorPalettes.
     */
    String[] yellowOrangeTones = {
            "#DCE775", "#FFF176", "#FFD54F", "#FFD54F", "#FFB74D", "#FF8A65", "#FF8A65",
            "#DCE775", "#FFF176", "#FFD54F", "#FFD54F", "#FFB74D", "#FF8A65", "#FF8A65",
            "#D4E157", "#FFEF60", "#FFCA28", "#FFCA28", "#ffa726", "#FF7043", "#FF7043",
            "#CDDC39", "#FFEB3B", "#FFC107", "#FFC107", "#FF9800", "#FF5722", "#FF5722",
            "#C0CA33", "#FDD835", "#FFB300", "#FFB300", "#FB8C00", "#F4511E", "#F4511E",
            "#C0CA33", "#FDD835", "#FFB300", "#FFB300", "#FB8C00", "#F4511E", "#F4511E",
            "#AFB42B", "#FBC02D", "#FFA000", "#FFA000", "#F57C00", "#E64A19", "#E64A19",
            "#9E9D24", "#F9A825", "#FF8F00", "#FF8F00", "#EF6C00", "#D84315", "#D84315",
            "#A1A125", "#F9AC26", "#FF9200", "#FF9200", "#F06F00", "#DB4416", "#DB4416",
            "#827717", "#F68726", "#FF6F00", "#FF6F00", "#e65100", "#BF360C", "#BF360C"
    };

    /**
     * Index 12 in colorPalettes.
     */
    String[] magentaRedTones = {
            "#FE6601", "#FD5605", "#FC480B", "#FD3913", "#F82F1F", "#F6282A", "#F12035",
            "#FE4D07", "#FD3E11", "#F92E1D", "#F4212A", "#EC183E", "#E6124C", "#DA0D5A",
            "#FB3413", "#F72526", "#EF1839", "#E50F4F", "#D60964", "#C60673", "#B60682",
            "#F61E29", "#EE123E", "#DF0A5C", "#CB0672", "#B40586", "#9E0697", "#8708A0",
            "#ED1141", "#DD095D", "#C5047B", "#A80592", "#8908A1", "#6D0FAE", "#5519B7",
            "#E0085D", "#C6037B", "#A20395", "#8109A9", "#5E14B3", "#4421BB", "#2F32BD",
            "#cd0170", "#AB0293", "#8208A9", "#5815B3", "#3A26BD", "#223BBC", "#1553BA",
            "#B4028E", "#8F04A5", "#6110B5", "#3B22BC", "#203BBC", "#1059B8", "#0D73A4",
            "#9D029C", "#710AAF", "#451BBB", "#2336C0", "#1256BB", "#0E78AA", "#179991",
            "#8905A9", "#5B12B9", "#3128BF", "#1748BE", "#0D6CAE", "#119099", "#26B074"
    };

    /**
     * Index 13 in colorPalettes.
     */
    String[] redVioletTones = {
            "#1959B1", "#2347B5", "#3633B6", "#5621B1", "#7F109B", "#AD0C80", "#D1165A",
            "#1A8398", "#1B6CA4", "#2453AF", "#3A33B4", "#631CAA", "#910E90", "#C3126A",
            "#36A779", "#298D8B", "#256CA0", "#3146AF", "#5426AD", "#821298", "#B61074",
            "#5DB858", "#479C73", "#357990", "#3650A7", "#522BAC", "#7F159D", "#B31079",
            "#8AB541", "#6D9A63", "#4F7285", "#4A4CA1", "#5E2AA6", "#871495", "#c01466",
            "#B4A234", "#918257", "#74607B", "#693E97", "#7A2398", "#9B1586", "#C61762",
            "#D08B2E", "#B4684E", "#9B496D", "#912E81", "#9E1B81", "#BA186D", "#D5224A",
            "#E37E26", "#D05840", "#C03B58", "#BB2763", "#C5215E", "#D5274C", "#E73533",
            "#F18018", "#E95D28", "#E0433A", "#DC373E", "#E23539", "#EA3F2B", "#F4551D",
            "#F9950C", "#F67615", "#F2621C", "#F2571F", "#F3591D", "#F76414", "#FB780C"
    };

    /**
     * Index 14 in colorPalettes.
     */
    String[] greenTealTones = {
            "#4FD042", "#81DE1C", "#B4E307", "#D9DD02", "#F0CD01", "#F7B602", "#FBA007",
            "#3AC754", "#68D82C", "#99E310", "#BFDF02", "#E0DC00", "#EFD101", "#F7C200",
            "#28BB6A", "#4CCF43", "#75DE21", "#9FE10B", "#C1E404", "#D9E100", "#E6DC01",
            "#16AB85", "#30C25F", "#52D33B", "#75DB1F", "#98E30D", "#B2E405", "#C5E603",
            "#0998A0", "#18B081", "#2FC460", "#4CD03E", "#68D925", "#82E016", "#94E30C",
            "#0482B4", "#0B9B9C", "#17B082", "#29BF66", "#3CCB4B", "#51D237", "#63DA2A",
            "#0367BF", "#0280B2", "#0898A1", "#11AA8C", "#1CB676", "#27C161", "#35C951",
            "#084AC4", "#0263C1", "#0179B5", "#048FAE", "#099D9F", "#0FA98D", "#16B380",
            "#1232C3", "#0946C3", "#0359C0", "#006FC0", "#0281B8", "#028CB1", "#0598A8",
            "#201EC1", "#132DC2", "#093DC4", "#0550C5", "#0260C4", "#016EC3", "#0078BD"
    };

    /**
     * Index 15 in colorPalettes.
     */
    String[] yellowGreenTones = {
            "#FE8D03", "#FEAE01", "#FDCD00", "#FAE301", "#F1F000", "#DEF300", "#BFF001",
            "#FD7C05", "#FEA000", "#FDC300", "#F6D700", "#F3ED01", "#E4F302", "#C5F000",
            "#FC6C0B", "#FD9301", "#FEBA01", "#FBD601", "#F4E901", "#E4F200", "#CAF100",
            "#FA5F0F", "#FE8804", "#FDB200", "#FBD100", "#F5E700", "#E7F001", "#CAF100",
            "#FC5A12", "#FE8503", "#FEAE01", "#FCCF00", "#F4E601", "#E5F000", "#C8F101",
            "#F85915", "#FD8304", "#FDAD00", "#FCCF00", "#F3E500", "#E2EF01", "#C3F001",
            "#F45A12", "#FD8604", "#FDB200", "#FBD100", "#F2E701", "#DDF001", "#BDEE00",
            "#FB6411", "#FE9003", "#FEBA01", "#FAD701", "#EEEA02", "#D7F000", "#B3EB02",
            "#FC750A", "#FF9E01", "#fbc000", "#F6DC01", "#E8EC01", "#CDEE01", "#A5E900",
            "#FC8A05", "#FDB002", "#FBCE01", "#F1E200", "#DCED00", "#BDEE00", "#93E403"
    };

    /**
     * Index 16 in colorPalettes.
     */
    String[] orangeRedTones = {
            "#FF9400", "#FF9000", "#FF9000", "#FF9000", "#FE9600", "#FF9A00", "#FFA300",
            "#FD7601", "#FF7101", "#FE7002", "#FE7203", "#FC7502", "#FD7B03", "#FE8301",
            "#FE5409", "#FD500C", "#F84C0E", "#F84C0E", "#FD500E", "#FD550E", "#FE6009",
            "#FB351B", "#F82F25", "#F12C26", "#F12B28", "#F52E27", "#F73323", "#F93C1E",
            "#EB1940", "#E61647", "#E1144D", "#E3134F", "#E1164E", "#E41B49", "#E9213E",
            "#D20967", "#C80770", "#C10776", "#BD0977", "#BF0977", "#C30A6F", "#CC0E66",
            "#AB058B", "#9A0795", "#8E099A", "#8A0A9B", "#8A0A9B", "#930895", "#A3098D",
            "#760CAA", "#6514AF", "#5A19B3", "#541CB5", "#561BB3", "#5F19B0", "#6D13A9",
            "#4720BB", "#362CC0", "#2D35BA", "#293CBC", "#293DBA", "#3135BA", "#3E2DB9",
            "#253CBC", "#194DBA", "#155CB4", "#1365AF", "#1666AF", "#195DB0", "#224DB5"
    };

    /**
     * Index 17 in colorPalettes; boardTones is declared with the same 70 strings.
     */
    String[] pinkPurpleTones = {
            "#E57373", "#F06292", "#EA6398", "#BA68C8", "#9575CD", "#9575CD", "#7986CB",
            "#E57373", "#F06292", "#EA6398", "#BA68C8", "#9575CD", "#9575CD", "#7986CB",
            "#EF5350", "#EC407A", "#E54181", "#AB47BC", "#7E57C2", "#7E57C2", "#5C6BC0",
            "#F44336", "#E91E63", "#E11F6B", "#9C27B0", "#673AB7", "#673AB7", "#3F51B5",
            "#E53935", "#D81B60", "#D01C68", "#8E24AA", "#5E35B1", "#5E35B1", "#3949AB",
            "#E53935", "#d81b60", "#D01C68", "#8E24AA", "#5e35b1", "#6139b3", "#3949AB",
            "#D32F2F", "#C2185B", "#BB1962", "#7B1FA2", "#512DA8", "#512DA8", "#303F9F",
            "#C62828", "#AD1457", "#A6155E", "#6A1B9A", "#4527A0", "#4527A0", "#283593",
            "#C62828", "#AD1457", "#A6155E", "#6A1B9A", "#4527A0", "#4527A0", "#283593",
            "#B71C1C", "#880E4F", "#820F55", "#4A148C", "#311B92", "#311B92", "#1A237E"
    };

    /**
     * Index 18 in colorPalettes; each row repeats one string, so every column within a row gets
     * the same entry.
     */
    String[] cyanGreenTones = {
            "#06ABEF", "#06ABEF", "#06ABEF", "#06ABEF", "#06ABEF", "#06ABEF", "#06ABEF",
            "#15B0DE", "#15B0DE", "#15B0DE", "#15B0DE", "#15B0DE", "#15B0DE", "#15B0DE",
            "#29B6C7", "#29B6C7", "#29B6C7", "#29B6C7", "#29B6C7", "#29B6C7", "#29B6C7",
            "#3FBEAC", "#3FBEAC", "#3FBEAC", "#3FBEAC", "#3FBEAC", "#3FBEAC", "#3FBEAC",
            "#58C590", "#58C590", "#58C590", "#58C590", "#58C590", "#58C590", "#58C590",
            "#70CD73", "#70CD73", "#70CD73", "#70CD73", "#70CD73", "#70CD73", "#70CD73",
            "#88D557", "#88D557", "#88D557", "#88D557", "#88D557", "#88D557", "#88D557",
            "#9FDD3D", "#9FDD3D", "#9FDD3D", "#9FDD3D", "#9FDD3D", "#9FDD3D", "#9FDD3D",
            "#B3E325", "#B3E325", "#B3E325", "#B3E325", "#B3E325", "#B3E325", "#B3E325",
            "#C2E814", "#C2E814", "#C2E814", "#C2E814", "#C2E814", "#C2E814", "#C2E814"
    };

    /**
     * Index 23 in colorPalettes, although it is declared before purpleTones, which is added
     * earlier; all 70 entries are the same string.
     */
    String[] lightBlueTones = {
            "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6",
            "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6",
            "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6",
            "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6",
            "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6",
            "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6",
            "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6",
            "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6",
            "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6",
            "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6", "#00A9F6"
    };

    /**
     * Index 19 in colorPalettes; all 70 entries are equal.
     */
    String[] purpleTones = {
            "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC",
            "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC",
            "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC",
            "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC",
            "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC",
            "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC",
            "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC",
            "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC",
            "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC",
            "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC", "#AB47BC"
    };

    /**
     * Index 28, the last palette added, so it is the highest value randomizeSettings can pick.
     */
    String[] tealTones = {
            "#009688", "#009688", "#009688", "#009688", "#009688", "#009688", "#009688",
            "#009688", "#009688", "#009688", "#009688", "#009688", "#009688", "#009688",
            "#009688", "#009688", "#009688", "#009688", "#009688", "#009688", "#009688",
            "#009688", "#009688", "#009688", "#009688", "#009688", "#009688", "#009688",
            "#009688", "#009688", "#009688", "#009688", "#009688", "#009688", "#009688",
            "#009688", "#009688", "#009688", "#009688", "#009688", "#009688", "#009688",
            "#009688", "#009688", "#009688", "#009688", "#009688", "#009688", "#009688",
            "#009688", "#009688", "#009688", "#009688", "#009688", "#009688", "#009688",
            "#009688", "#009688", "#009688", "#009688", "#009688", "#009688", "#009688",
            "#009688", "#009688", "#009688", "#009688", "#009688", "#009688", "#009688"
    };

    /**
     * Index 27 in colorPalettes; all 70 entries are equal.
     */
    String[] orangeSoftTones = {
            "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043",
            "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043",
            "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043",
            "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043",
            "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043",
            "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043",
            "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043",
            "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043",
            "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043",
            "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043", "#FF7043"
    };

    /**
     * Index 26 in colorPalettes.
     */
    String[] blueGreenTones = {
            "#1B86BA", "#226AC5", "#284ED0", "#2E34DA", "#321FE3", "#360FE9", "#360DEA",
            "#1799B2", "#1C81BC", "#2364C8", "#2948D2", "#2F30DC", "#331CE4", "#360DEA",
            "#13ACAB", "#1896B4", "#1D7CBE", "#245FC9", "#2A44D4", "#2F2DDD", "#3419E5",
            "#0FBEA4", "#14A8AC", "#1991B6", "#1F77C0", "#255ACB", "#2B40D6", "#3029DF",
            "#0BCE9D", "#0FBAA5", "#15A4AE", "#1A8DB7", "#2072C2", "#2656CD", "#2C3BD7",
            "#08DD97", "#0CCB9F", "#11B5A7", "#169FB0", "#1B88B9", "#216CC4", "#2750CF",
            "#05EB92", "#08DA99", "#0DC7A0", "#11B2A9", "#169BB2", "#1C84BB", "#2267C6",
            "#02F68D", "#05E893", "#09D79A", "#0DC3A2", "#12AEAA", "#1798B3", "#1D7FBD",
            "#00FF8A", "#02F48E", "#06E594", "#0AD49B", "#0EC0A3", "#13AAAC", "#1894B5",
            "#00FF8A", "#00FE8B", "#03F18F", "#07E295", "#0BD09D", "#0FBCA5", "#14A6AD"
    };

    /**
     * Index 25 in colorPalettes.
     */
    String[] crimsonTones = {
            "#DB0786", "#DE099E", "#E10AB5", "#E30BCA", "#E50CDB", "#E70DE8", "#E70DEA",
            "#D80672", "#DB088A", "#DE09A3", "#E10AB9", "#E40BCD", "#E60CDE", "#E70DEA",
            "#D6055D", "#D90676", "#DC088F", "#DF09A7", "#E20ABD", "#E40BD0", "#E60CE0",
            "#D30449", "#D60561", "#D9077B", "#DC0893", "#DF09AB", "#E20BC0", "#E50CD3",
            "#D10337", "#D4044D", "#D70666", "#DA077F", "#DD0898", "#E00AAF", "#E30BC4",
            "#CF0226", "#D1033B", "#D40552", "#D7066B", "#DB0784", "#DE099C", "#E00AB3",
            "#CD0117", "#CF0229", "#D2033F", "#D50557", "#D8066F", "#DB0788", "#DE09A0",
            "#CB010A", "#CD0119", "#D0022D", "#D20443", "#D5055B", "#D80673", "#DC088C",
            "#CA0000", "#CB010C", "#CE021D", "#D00331", "#D30447", "#D6055F", "#D90778",
            "#CA0000", "#CA0002", "#CC010F", "#CE0220", "#D10335", "#D3044B", "#D60563"
    };

    /**
     * Index 24 in colorPalettes.
     */
    String[] limeGreenTones = {
            "#73DC0B", "#87E00C", "#9BE30C", "#ADE60C", "#BBE80D", "#C6EA0D", "#C8EA0D",
            "#61DA0B", "#76DD0B", "#8BE00C", "#9FE30C", "#B0E60C", "#BEE80D", "#C8EA0D",
            "#50D70B", "#65DA0B", "#7ADE0C", "#8FE10C", "#A2E40C", "#B2E60C", "#C0E90D",
            "#3FD40B", "#53D70B", "#69DB0B", "#7EDE0C", "#92E10C", "#A4E40C", "#B5E70D",
            "#2FD10A", "#42D50B", "#57D80B", "#6DDB0B", "#82DF0C", "#95E20C", "#A8E50C",
            "#20CF0A", "#32D20A", "#46D50B", "#5BD90B", "#71DC0B", "#85DF0C", "#99E20C",
            "#13CD0A", "#23D00A", "#36D30A", "#4AD60B", "#5FD90B", "#74DD0B", "#89E00C",
            "#08CB0A", "#16CD0A", "#27D00A", "#3AD30A", "#4ED60B", "#63DA0B", "#78DD0B",
            "#00CA09", "#0ACC0A", "#18CE0A", "#2AD10A", "#3DD40B", "#51D70B", "#66DA0B",
            "#00CA09", "#01CA09", "#0DCC0A", "#1CCE0A", "#2DD10A", "#40D40B", "#55D80B"
    };

    /**
     * Index 21 in colorPalettes; each row repeats one string.
     */
    String[] lightGreenTones = {
            "#06CB0A", "#06CB0A", "#06CB0A", "#06CB0A", "#06CB0A", "#06CB0A", "#06CB0A",
            "#15CD0A", "#15CD0A", "#15CD0A", "#15CD0A", "#15CD0A", "#15CD0A", "#15CD0A",
            "#29D00A", "#29D00A", "#29D00A", "#29D00A", "#29D00A", "#29D00A", "#29D00A",
            "#3FD40B", "#3FD40B", "#3FD40B", "#3FD40B", "#3FD40B", "#3FD40B", "#3FD40B",
            "#58D80B", "#58D80B", "#58D80B", "#58D80B", "#58D80B", "#58D80B", "#58D80B",
            "#70DC0B", "#70DC0B", "#70DC0B", "#70DC0B", "#70DC0B", "#70DC0B", "#70DC0B",
            "#88E00C", "#88E00C", "#88E00C", "#88E00C", "#88E00C", "#88E00C", "#88E00C",
            "#9FE30C", "#9FE30C", "#9FE30C", "#9FE30C", "#9FE30C", "#9FE30C", "#9FE30C",
            "#B3E70C", "#B3E70C", "#B3E70C", "#B3E70C", "#B3E70C", "#B3E70C", "#B3E70C",
            "#C2E90D", "#C2E90D", "#C2E90D", "#C2E90D", "#C2E90D", "#C2E90D", "#C2E90D"
    };

    /**
     * Index 22 in colorPalettes; all 70 entries are equal.
     */
    String[] greenMonoTones = {
            "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09",
            "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09",
            "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09",
            "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09",
            "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09",
            "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09",
            "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09",
            "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09",
            "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09",
            "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09", "#00CA09"
    };

    /**
     * Index 20 in colorPalettes; each row repeats one string.
     */
    String[] pinkYellowTones = {
            "#F50760", "#F50760", "#F50760", "#F50760", "#F50760", "#F50760", "#F50760",
            "#F1185A", "#F1185A", "#F1185A", "#F1185A", "#F1185A", "#F1185A", "#F1185A",
            "#ED3051", "#ED3051", "#ED3051", "#ED3051", "#ED3051", "#ED3051", "#ED3051",
            "#E84A47", "#E84A47", "#E84A47", "#E84A47", "#E84A47", "#E84A47", "#E84A47",
            "#E2663D", "#E2663D", "#E2663D", "#E2663D", "#E2663D", "#E2663D", "#E2663D",
            "#DC8332", "#DC8332", "#DC8332", "#DC8332", "#DC8332", "#DC8332", "#DC8332",
            "#D7A028", "#D7A028", "#D7A028", "#D7A028", "#D7A028", "#D7A028", "#D7A028",
            "#D2BA1E", "#D2BA1E", "#D2BA1E", "#D2BA1E", "#D2BA1E", "#D2BA1E", "#D2BA1E",
            "#CDD116", "#CDD116", "#CDD116", "#CDD116", "#CDD116", "#CDD116", "#CDD116",
            "#CAE30F", "#CAE30F", "#CAE30F", "#CAE30F", "#CAE30F", "#CAE30F", "#CAE30F"
    };

    /**
     * boardTones is the working color table for hidden tiles and is not itself offered by
     * randomizeSettings. In landscape, loadNextUnknownBitmaps writes all 70 slots with the
     * transposed palette, so its length of 70 must match the palettes. In portrait the field is
     * set to refer to the chosen palette.
     */
    String[] boardTones = {
            "#E57373", "#F06292", "#EA6398", "#BA68C8", "#9575CD", "#9575CD", "#7986CB",
            "#E57373", "#F06292", "#EA6398", "#BA68C8", "#9575CD", "#9575CD", "#7986CB",
            "#EF5350", "#EC407A", "#E54181", "#AB47BC", "#7E57C2", "#7E57C2", "#5C6BC0",
            "#F44336", "#E91E63", "#E11F6B", "#9C27B0", "#673AB7", "#673AB7", "#3F51B5",
            "#E53935", "#D81B60", "#D01C68", "#8E24AA", "#5E35B1", "#5E35B1", "#3949AB",
            "#E53935", "#d81b60", "#D01C68", "#8E24AA", "#5e35b1", "#6139b3", "#3949AB",
            "#D32F2F", "#C2185B", "#BB1962", "#7B1FA2", "#512DA8", "#512DA8", "#303F9F",
            "#C62828", "#AD1457", "#A6155E", "#6A1B9A", "#4527A0", "#4527A0", "#283593",
            "#C62828", "#AD1457", "#A6155E", "#6A1B9A", "#4527A0", "#4527A0", "#283593",
            "#B71C1C", "#880E4F", "#820F55", "#4A148C", "#311B92", "#311B92", "#1A237E"
    };

    // Kolekcja zawierająca wszystkie zdefiniowane palety kolorów, z której losowana jest jedna
    private ArrayList<String[]> colorPalettes = new ArrayList<>();

    // Timer używany do odliczania opóźnienia po odkryciu drugiego kafelka
    final Timer timeoutTimer = new Timer(true);

    // Identyfikatory zasobów dla bitmap logo każdego zwierzaka używanych w tej sesji
    List<Integer> tileResIds = new ArrayList<>();
    // Nazwy zasobów zwierząt używane do odtwarzania dźwięków
    List<String> tileNames = new ArrayList<>();

    // Kontekst - do dostępu do zasobów
    private Context context;
    // Nazwy zasobów zwierząt z tablicy animals_files
    private ArrayList<String> animalFiles;
    // Pozycja w tablicy zwierzaków używana do śledzenia które zwierzęta już wyświetlono
    private int shufflePosition = 0;

    /**
     * Losuje ustawienia wyglądu kafelków dla nowej planszy.
     * Wywoływane w init() dla nowych gier i w loadNextUnknownBitmaps().
     * Losuje: kolorową paletę, numer obrazu zakrytego kafelka, numer tła karty.
     */
    private void randomizeSettings() {
        // A new Random is made on each call; the three picks below are independent of each other.
        Random rand = new Random();
        // Yields 0 to size-1, which is 0 to 28 with the 29 palettes the constructor adds. The
        // value is a position in colorPalettes, so a restored game gets the same palette only
        // while the constructor's add order stays the same.
        gameState.randomColorArray = rand.nextInt(colorPalettes.size());
        // The +1 gives 1 to 6, naming question_button_1 to question_button_6. This keeps 0 free to
        // mean "not chosen yet", which loadNextUnknownBitmaps detects and answers by randomizing
        // again.
        gameState.unknownBlockResNbr = rand.nextInt(6) + 1;
        // Same 1 to 6 range, selecting the tile_bkg_N drawable that loadPhotos places under every
        // animal photo.
        gameState.tileBlockBkgNbr = rand.nextInt(6) + 1;
    }

    /**
     * Computes pixel geometry for square tiles centered in the view: the largest whole-pixel tile
     * size at which both all columns and all rows fit, then a gap and centering offsets.
     */
    private BoardLayout computeLayout() {
        BoardLayout res = new BoardLayout();

        // width and height are the board's tile counts, columns and rows; MemoryHelper's arrays
        // are indexed [x][y] with x < width.
        MemoryHelper game = gameState.game;
        // Gaps are counted before, between and after the tiles, so n tiles leave n+1 gaps along
        // that axis.
        int columnGaps = game.width + 1;
        int rowGaps = game.height + 1;
        int viewHeight = getHeight();
        int viewWidth = getWidth();
        // Before the first layout pass getWidth and getHeight return 0, so the view size is
        // estimated from the display metrics instead.
        if (viewHeight <= 0 || viewWidth <= 0) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            if (viewHeight <= 0)
            {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait estimate: 4/5 of the screen height, e.g. 1920 becomes 1536.
                    viewHeight = (displaymetrics.heightPixels * 4)/5;
                }
                else {
                    // Landscape estimate: 5/6 of the screen height, e.g. 1080 becomes 900.
                    viewHeight = (displaymetrics.heightPixels * 5)/6;
                }
            }
            if (viewWidth <= 0)
            {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait estimate uses the full screen width.
                    viewWidth = displaymetrics.widthPixels;
                }
                else {
                    // Landscape estimate: 5/6 of the screen width, e.g. 2160 becomes 1800.
                    viewWidth = (displaymetrics.widthPixels * 5)/6;
                }
            }
            // Logs the raw and estimated sizes; note the format prints height before width.
            CatchException.log(String.format("computeMetrics height=%d width=%d --> %d %d", getHeight(), getWidth(), viewHeight, viewWidth));
        }

        // Integer division floors, so tileSize times the tile count never exceeds the view on
        // either axis. Example: a 1080x1600 view with 4 columns and 5 rows gives min(1600/5 = 320,
        // 1080/4 = 270) = 270.
        res.tileSize = Math.min(viewHeight / game.height, viewWidth / game.width);

        // Spreads the leftover pixels over the gaps and keeps the smaller result so both axes
        // still fit. Continuing the example: width leftover 1080-1080 = 0 over 5 gaps gives 0,
        // height leftover (1600-1350)/6 gives 41, so tileGap is 0.
        res.tileGap = Math.min((viewHeight - res.tileSize * game.height) / rowGaps, (viewWidth - res.tileSize * game.width) / columnGaps);

        // The board spans n tiles and only the n-1 inner gaps; the outer margin is left to the
        // centering offsets. Example: 4*270 + 3*0 = 1080 wide and 5*270 = 1350 high.
        res.boardWidth = game.width * res.tileSize + (game.width - 1) * res.tileGap;
        res.boardHeight = game.height * res.tileSize + (game.height - 1) * res.tileGap;
        // Centers the board: offsetX = (1080-1080)/2 = 0 and offsetY = (1600-1350)/2 = 125 in the
        // example.
        res.offsetX = (viewWidth - res.boardWidth) / 2;
        res.offsetY = (viewHeight - res.boardHeight) / 2;

        return res;
    }

    // -2: puste pole, -1: zakryty kafelek, inaczej indeks zdjęcia zwierzaka
    private Bitmap tileBitmap(int i , int x, int y, int width)
    {
        // Picks the bitmap for one cell from its displayedBoard code; onDraw skips the result when
        // it is null or recycled.
        Bitmap bitmap;

        switch(i)
        {
            case -2:
                bitmap = emptyBitmap;
                break;
            case -1:
                // Each hidden cell has its own bitmap, stored row-major in the order
                // loadNextUnknownBitmaps fills them; on a board 4 wide, cell x=1, y=2 uses slot
                // 2*4+1 = 9.
                bitmap = unknownBitmaps[y * width + x];
                break;
            default:
                // A value of 0 or more is an animal index shared with tileResIds and tileNames, so
                // it must stay below the number of pairs.
                bitmap = logoBitmaps[i];
                break;
        }

        return bitmap;
    }

    private void incrementScore() {
        // The cast requires the view to be hosted by a MemoryActivity; every callback in this
        // class relies on that.
        MemoryActivity memoryActivity = (MemoryActivity) context;
        memoryActivity.incScore();
    }

    private void showWinScreen() {
        // Same cast as incrementScore; the activity decides how the win is presented.
        MemoryActivity memoryActivity = (MemoryActivity) context;
        memoryActivity.showWin();
    }

    /**
     * Ends a game that MemoryHelper reports as done; startTimeoutCountdown calls it on the UI
     * thread.
     */
    void finishGame() {
        MemoryActivity memoryActivity = (MemoryActivity) context;
        // Stops the activity's own timer, which is separate from timeoutTimer, first so the
        // recorded time does not run on while the end screen is built.
        memoryActivity.stopTimer();

        // Reveals every tile so the final invalidate draws the whole board face up.
        gameState.game.showAllTiles();

        // The winner is marked before the win screen is shown.
        memoryActivity.markWinner();
        showWinScreen();

        // Redraws the revealed board; without this the last turned pair could stay drawn hidden.
        invalidate();
    }

    /**
     * The (Context, AttributeSet) constructor is the one Android uses when the view is inflated
     * from a layout file.
     */
    public MemoryView(Context _context, AttributeSet attrs)
    {
        super(_context, attrs);

        // Kept for the MemoryActivity casts and for display metrics in computeLayout.
        context = _context;
        // The position of each palette in this list is the value saved as randomColorArray.
        // boardTones is not added, because loadNextUnknownBitmaps uses it as the target
        // for the landscape layout.
        colorPalettes.add(yellowTones);
        colorPalettes.add(blueTones);
        colorPalettes.add(greenOrangeTones);
        colorPalettes.add(amberTealTones);
        colorPalettes.add(redPinkTones);
        colorPalettes.add(skyBlueTones);
        colorPalettes.add(brownOliveTones);
        colorPalettes.add(indigoPurpleTones);
        colorPalettes.add(goldMauveTones);
        colorPalettes.add(greenYellowTones);
        colorPalettes.add(orangeAmberTones);
        colorPalettes.add(yellowOrangeTones);
        colorPalettes.add(magentaRedTones);
        colorPalettes.add(redVioletTones);
        colorPalettes.add(greenTealTones);
        colorPalettes.add(yellowGreenTones);
        colorPalettes.add(orangeRedTones);
        colorPalettes.add(pinkPurpleTones);
        colorPalettes.add(cyanGreenTones);
        colorPalettes.add(purpleTones);
        colorPalettes.add(pinkYellowTones);
        colorPalettes.add(lightGreenTones);
        colorPalettes.add(greenMonoTones);
        colorPalettes.add(lightBlueTones);
        colorPalettes.add(limeGreenTones);
        colorPalettes.add(crimsonTones);
        colorPalettes.add(blueGreenTones);
        colorPalettes.add(orangeSoftTones);
        colorPalettes.add(tealTones);

        // Lista zwierzaków pobrana z zasobów
        animalFiles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.animals_files)));
    }

    /**
     * Tworzy kopię bitmapy w formacie ARGB_8888 z antyaliasingiem.
     * Parametr color nie jest używany.
     */
    public static Bitmap getUnknownBitmap(Bitmap b , int color)
    {
        // The result always has the source's size and ARGB_8888 config, whatever config the source
        // had.
        Bitmap resultBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        // The same rectangle serves as source and destination, so pixels are copied one to one
        // with no scaling.
        Rect rect = new Rect(0, 0, b.getWidth(), b.getHeight());
        paint.setAntiAlias(true);
        canvas.drawBitmap(b, rect, rect, paint);
        // The caller owns both bitmaps; b is not recycled here, and onSizeChanged and
        // loadNextUnknownBitmaps recycle their input after calling this.
        return resultBitmap;
    }

    /**
     * Wybiera z potasowanej listy width*height/2 różnych zwierząt i zapisuje
     * ich identyfikatory zasobów (tileResIds) oraz nazwy (tileNames).
     * Po dojściu do końca listy jest ona tasowana ponownie, a wybór zaczyna się od nowa.
     */
    public void addPhotos()
    {
        // Both lists are emptied first so stale entries neither count in the duplicate check below
        // nor add to the pair count.
        tileResIds.clear();
        tileNames.clear();

        // Needs width*height/2 animals, one per pair, using integer division: a 4x5 board needs
        // 10, a 3x3 board 4.
        for(int i = 0; i < gameState.game.width * gameState.game.height / 2; i++) {
            // Keeps walking the shuffled list until an animal is accepted or the list wraps
            // around.
            while (true) {
                // shuffleList holds positions into animalFiles, and shufflePosition is the cursor
                // into shuffleList; the list must not be empty.
                String animalName = animalFiles.get(gameState.shuffleList.get(shufflePosition));

                // The cursor is advanced before the end check. Reaching the end throws away every
                // pick made so far: with a list of 30, a cursor of 29 becomes 30 and triggers the
                // wrap.
                if (++shufflePosition >= gameState.shuffleList.size()) {
                    shufflePosition = 0;
                    tileResIds.clear();
                    tileNames.clear();
                    // GameState's saved cursor is reset too, so a later init does not reload a
                    // position past the reshuffled order.
                    gameState.shufflePosition = 0;
                    Collections.shuffle(gameState.shuffleList);
                    // Setting -1 and breaking out lets the for loop's i++ restart at 0, so a full
                    // set is chosen from the fresh shuffle with no mix of old and new picks.
                    i = -1;
                    break;
                }

                // Uzyskiwanie identyfikatora zasobu dla każdej grafiki
                int resId = getResources().getIdentifier(animalName, "drawable", context.getPackageName());

                // Pomija zwierzęta już dodane oraz te bez zasobu
                if (tileResIds.contains(resId) || resId == 0) continue;

                // Both lists grow together, so index k in tileResIds and tileNames names the same
                // animal; that k is what the game board stores and what logoBitmaps is indexed by.
                tileResIds.add(resId);
                tileNames.add(animalName);
                break;
            }
        }
    }

    /**
     * Returns the cursor that init seeds from gameState.shufflePosition and that addPhotos
     * advances.
     */
    public int getShufflePosition()
    {
        return shufflePosition;
    }

    // Rysuje tło colorBitmap, a na nim bitmapę b w trybie SRC_ATOP
    public Bitmap getWhiteBackgroundLogoBitmap(Bitmap b, Bitmap colorBitmap)
    {
        // The result takes b's size, but both draws use a tileSize square, so both inputs are
        // expected to be tileSize by tileSize; loadPhotos passes scaleCenterCrop outputs of that
        // size.
        Bitmap resultBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();

        Rect rect = new Rect(0,0, layout.tileSize, layout.tileSize);

        // The background is drawn first so it becomes the destination for the mode set next.
        canvas.drawBitmap(colorBitmap,rect,rect,paint);
        // SRC_ATOP keeps the destination's alpha, so photo pixels appear only where the background
        // is opaque and the photo takes the background's outline; where the background is
        // transparent the result stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(b,rect,rect,paint);
        return resultBitmap;
    }

    /**
     * Główna inicjalizacja.
     * Algorytm:
     *   1. Buduje listę animalIndices z all_animals, z 0 na pozycjach odrzuconych przez PositionSwitcher
     *   2. Tworzy tablicę shuffleList i losuje ją (jeśli pusta)
     *   3. Losuje ustawienia wyglądu kafelków, jeśli stan nie jest przywracany
     *   4. Wywołuje addPhotos() który wybiera zwierzęta do kafelków
     */
    public void init(GameState _gameState, SoundManager _soundManager, boolean restore)
    {
        // Every later method reads the board size, shuffle list and look settings from this shared
        // state, so nothing else may run before init.
        gameState = _gameState;
        soundManager = _soundManager;

        Resources res = getResources();

        // The resource array is read once here to build animalIndices.
        TypedArray animalArray = res.obtainTypedArray(R.array.all_animals);

        positionSwitcher = new PositionSwitcher(getContext());

        // Emptied so a repeated init rebuilds the list instead of appending to the previous one.
        animalIndices.clear();

        for(int i = 0; i < animalArray.length(); i++) {
            // A position left out gets 0 like an entry that is not an integer (getInt's default),
            // so makeShuffle skips it and every other position stays that of all_animals and
            // animals_files.
            animalIndices.add(positionSwitcher.contain(i) ? animalArray.getInt(i, 0) : 0);
        }
        // A TypedArray from obtainTypedArray must be recycled once read.
        animalArray.recycle();

        // Continues from the saved cursor instead of starting over at the head of the list.
        shufflePosition = gameState.shufflePosition;
        // A saved shuffle is kept as is; a new one is built only when GameState has none.
        if (gameState.shuffleList.size() == 0)
            makeShuffle();

        // With restore true, the palette, hidden picture and tile background numbers already in
        // GameState are kept, so the board looks as it did before.
        if (!restore) {
            randomizeSettings();
        }
        // Needs a non-empty shuffleList, meaning at least one all_animals position must have a
        // non-zero value.
        addPhotos();

        // Przydziel miejsce dla logo Bitmap
        logoBitmaps = new Bitmap[tileResIds.size()];
        // Po jednej bitmapie zakrytej dla każdego kafelka (dwa razy więcej niż zwierząt)
        unknownBitmaps = new Bitmap[tileResIds.size() * 2];
    }

    /**
     * Builds one hidden-tile bitmap per board cell, each from the question_button drawable at
     * tileSize. It needs the layout from computeLayout and the arrays from init; onSizeChanged
     * calls it with false so a resize keeps the saved look.
     */
    public void loadNextUnknownBitmaps(boolean randomizePaletteAndBackgroundPicture)
    {
        // A 0 in either number means the settings were never chosen, so they are randomized even
        // when the caller asks to keep them.
        if (randomizePaletteAndBackgroundPicture ||
                gameState.unknownBlockResNbr == 0 ||
                gameState.tileBlockBkgNbr == 0) {
            randomizeSettings();
        }

        // Wymagane #drawable o nazwie "question_button_X" gdzie X w zakresie 1..6
        int questionButtonResId = getResources().getIdentifier("question_button_" + gameState.unknownBlockResNbr, "drawable", getContext().getPackageName());
        // Decoded at tileSize; in onSizeChanged the previous questionBitmap was already recycled
        // by recycleBitmapNextLevel before this replaces it.
        questionBitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(context, getResources(), questionButtonResId, layout.tileSize, layout.tileSize, Bitmap.Config.ARGB_8888);

        // Paleta wybrana przez randomColorArray
        String[] palette = colorPalettes.get(gameState.randomColorArray);
        // Portrait reads the palette in its native rows of 7.
        int rowLength = 7;

        // W orientacji poziomej paleta jest transponowana (co 7. element), a wiersz ma 10 kolorów
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Landscape turns the 7x10 palette into 10x7: element j = i + 7k lands at tableIndex
            // i*10 + k. For example, palette[15] (i=1, k=2) is written to slot 12. This
            // requires every palette to hold exactly 70 entries.
            int tableIndex = 0;
            for (int i = 0; i < rowLength; i++) {
                for (int j = i; j < palette.length; j += rowLength, tableIndex++) {
                    boardTones[tableIndex] = palette[j];
                }
            }
            // After the transposition each row of boardTones holds 10 entries, so the row stride
            // changes with it.
            rowLength = 10;
        }
        else {
            // Portrait needs no reordering and reads the chosen palette directly.
            boardTones = palette;
        }

        // Walks boardTones row by row: i is the start of a row, and each board column takes
        // boardTones[i + column]. Example in portrait with a board 4 wide: slot 5 is row 1, column
        // 1, so i = 7 and the entry is boardTones[8].
        boolean filled = false;
        int unknownIndex = 0;
        for (int i = 0; i < boardTones.length; i+=rowLength)
        {
            for (int column = 0; column < gameState.game.width; column++) {
                // Each cell gets a fresh cropped copy, so questionBitmap itself stays intact for
                // the next cell and later steps.
                Bitmap tempBitmap = scaleCenterCrop(questionBitmap, layout.tileSize, layout.tileSize);
                Bitmap tempUnknownBitmap = getUnknownBitmap(tempBitmap, Color.parseColor(boardTones[i + column]));
                // The cropped intermediate is freed once its copy exists; only the copy is stored.
                if (tempBitmap != null) tempBitmap.recycle();
                unknownBitmaps[unknownIndex++] = tempUnknownBitmap;
                // Stops once every slot is filled; the array holds twice the pair count, e.g. 20
                // bitmaps for a 4x5 board, taken as 5 rows of 4.
                if (unknownIndex >= unknownBitmaps.length) {
                    filled = true;
                    break;
                }
            }
            // Also leaves the outer row loop once the inner loop has filled the array.
            if (filled) break;
        }
    }

    /**
     * Builds logoBitmaps, each animal photo cropped to tileSize and clipped to the tile
     * background's shape. onSizeChanged calls it last because it replaces questionBitmap with the
     * background picture.
     */
    public void loadPhotos()
    {
        Resources res = getResources();

        // Wymagane #drawable o nazwie "tile_bkg_X" gdzie X w zakresie 1..6
        int tileBkgResId = getResources().getIdentifier("tile_bkg_" + gameState.tileBlockBkgNbr, "drawable", getContext().getPackageName());
        // Selects tile_bkg_N using the 1 to 6 number chosen by randomizeSettings.
        questionBitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(getContext(), res, tileBkgResId, layout.tileSize, layout.tileSize, Bitmap.Config.ARGB_8888);

        // One cropped background is shared as the under-layer for every photo.
        Bitmap tempBitmap = scaleCenterCrop(questionBitmap, layout.tileSize, layout.tileSize);
        for(int i = 0; i < logoBitmaps.length; i++)
        {
            // Decodes each animal at tileSize; index i matches tileResIds and tileNames, so the
            // game board's animal index finds the right photo.
            Bitmap tileBitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(getContext(), res, tileResIds.get(i), layout.tileSize, layout.tileSize, Bitmap.Config.ARGB_8888);
            // Crops to an exact tileSize square so it lines up with the rectangle used in
            // getWhiteBackgroundLogoBitmap.
            Bitmap tempCroppedBitmap = scaleCenterCrop(tileBitmap, layout.tileSize, layout.tileSize);
            logoBitmaps[i] = getWhiteBackgroundLogoBitmap(tempCroppedBitmap, tempBitmap);
            // The decoded source is freed once the cropped copy has been made.
            if (tileBitmap != null) tileBitmap.recycle();
        }
    }

    /**
     * Rebuilds shuffleList from the positions, not the values, of the non-zero animalIndices
     * entries, then shuffles them. Example: animalIndices [5, 0, 7] gives positions [0, 2] in
     * random order.
     */
    public void makeShuffle()
    {
        gameState.shuffleList.clear();
        for(int i = 0; i < animalIndices.size(); i++) {
            // Pomija pozycje o wartości 0
            if (animalIndices.get(i) == 0) continue;
            gameState.shuffleList.add(i);
        }
        Collections.shuffle(gameState.shuffleList);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // A density of 0 (Bitmap.DENSITY_NONE) turns off density scaling, so each bitmap is drawn
        // at exactly the pixel size built from tileSize.
        canvas.setDensity(0);

        // Draw order does not matter because tiles never overlap; each one sits in its own
        // tileSize plus tileGap stride.
        for (int x = 0; x < gameState.game.width; x++)
        {
            for (int y = 0; y < gameState.game.height; y++)
            {
                // Top-left corner of the cell; with offsetY 125, tileSize 270 and gap 0, row y=2
                // starts at 125 + 540 = 665.
                int sx = layout.offsetX + (layout.tileSize + layout.tileGap) * x;
                int sy = layout.offsetY + (layout.tileSize + layout.tileGap) * y;

                // The value in displayedBoard selects the bitmap. The hidden-tile index is
                // y*width + x.
                Bitmap bitmap = tileBitmap(gameState.game.displayedBoard[x][y], x, y, gameState.game.width);

                // Skips missing or freed bitmaps, e.g. hidden slots that were never filled or
                // bitmaps freed before they are rebuilt.
                if (bitmap != null && !bitmap.isRecycled())
                    canvas.drawBitmap(bitmap, sx, sy, null);
            }
        }
    }

    /**
     * Runs on the first layout and on every later size change such as rotation, rebuilding every
     * tile bitmap for the new tileSize.
     */
    @Override
    protected void onSizeChanged(int width , int height , int oldW , int oldH)
    {
        super.onSizeChanged(width, height, oldW, oldH);

        // The layout must come first because every bitmap builder below reads tileSize from it.
        layout = computeLayout();

        // Frees the previous photos, hidden tiles and questionBitmap; emptyBitmap is handled
        // separately below.
        recycleBitmapNextLevel();

        // false keeps the palette and pictures stored in GameState.
        loadNextUnknownBitmaps(false);
        // After the hidden tiles are built, questionBitmap is swapped for a tileSize copy and the
        // decoded original is recycled.
        Bitmap tempBitmap = scaleCenterCrop(questionBitmap, layout.tileSize, layout.tileSize);
        if (questionBitmap != null && !questionBitmap.isRecycled()) questionBitmap.recycle();
        questionBitmap = getUnknownBitmap(tempBitmap, Color.parseColor("#ff00a9f6"));
        if (tempBitmap != null) tempBitmap.recycle();
        if (emptyBitmap != null && !emptyBitmap.isRecycled()) emptyBitmap.recycle();
        // A tileSize bitmap for cells marked -2; alpha 0 in eraseColor makes it fully transparent,
        // so the view's background shows through.
        emptyBitmap = Bitmap.createBitmap(layout.tileSize, layout.tileSize, Bitmap.Config.ARGB_8888);
        emptyBitmap.eraseColor(Color.argb(0,180,180,180));
        // Called last because it overwrites questionBitmap with the tile background picture.
        loadPhotos();
    }

    /**
     * Obsługuje kliknięcia użytkownika na plansze gry.
     * Algorytm:
     *   1. Ignoruje kliknięcia podczas odliczania timeout
     *   2. Przelicza współrzędne dotyku na współrzędne kafelka (x, y)
     *   3. Wywołuje click(); jeśli zwraca true - wibracja haptyczna
     *   4. Jeśli gra czeka na timeout, uruchamia odliczanie 600ms
     *   5. Pomyłka: odtwarza nazwę zwierzaka (sayNames) lub dźwięk kliknięcia;
     *      wynik rośnie tylko w grze jednoosobowej
     *   6. Dopasowanie: odtwarza dźwięk zwierzaka i zwiększa wynik
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only a first or an extra finger touching down counts; every other action returns false.
        switch(event.getAction() &  MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            default:
                return false;
        }

        // While a turned pair waits for its timeout, taps are refused, so no third tile can be
        // turned.
        if (gameState.game.isWaitingForTimeout()) {
            return false;
        }

        // getActionIndex selects the finger that just went down, which matters for
        // ACTION_POINTER_DOWN. Adding tileGap starts each stride one gap before its tile. Example
        // with offsetX 0, tileSize 270 and gap 0: a touch at x=600 gives tx=600 and column 600/270
        // = 2.
        int tx = (int)event.getX(event.getActionIndex()) - layout.offsetX + layout.tileGap;
        int ty = (int)event.getY(event.getActionIndex()) - layout.offsetY + layout.tileGap;

        // Touches left of or above the board are rejected before dividing, because integer
        // division truncates toward zero and would map small negative values to cell 0.
        if (tx < 0 || ty < 0) {
            return false;
        }

        int x = tx / (layout.tileSize + layout.tileGap);
        int y = ty / (layout.tileSize + layout.tileGap);

        // Touches right of or below the board fall past the last column or row and are rejected.
        if (x >= gameState.game.width || y >= gameState.game.height) {
            return false;
        }

        // Pierwsze kliknięcie rozpoczyna grę
        if (!gameState.game.isStarted()) {
            // The first valid tap starts the game before the click is applied.
            gameState.game.start();
        }

        // Feedback and sound follow only when click returns true.
        if (gameState.game.click(x, y)) {
            // Wibracja haptyczna
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Waiting right after a click means this tap turned the second tile of a pair, so the
            // flip-back delay begins.
            if (gameState.game.isWaitingForTimeout()) {
                // Rozpoczyna odliczanie
                startTimeoutCountdown();

                if (gameState.game.wasLastClickIncorrect()) {
                    MemoryActivity memoryActivity = (MemoryActivity) context;
                    // Stops any sound still playing before the next one starts.
                    memoryActivity.stopSound();
                    if (gameState.sayNames) {
                        // gameBoard[x][y] holds the animal index of the tapped cell, which picks
                        // its name in tileNames.
                        memoryActivity.playSound(tileNames.get(gameState.game.gameBoard[x][y]), false);
                    } else {
                        soundManager.playClick();
                    }
                    // In a single-player game a miss also increments the score; with more players
                    // only matches do.
                    if (gameState.numberOfPlayers == 1) {
                        incrementScore();
                    }
                }
                else {
                    MemoryActivity memoryActivity = (MemoryActivity) context;
                    // On a match the animal's sound is played with true as the second argument,
                    // unlike the false used on a miss.
                    memoryActivity.playSound(tileNames.get(gameState.game.gameBoard[x][y]), true);
                    // A match increments the score whatever the player count.
                    incrementScore();
                }
            }
            else {
                // A tap that did not complete a pair turned the first tile, so it gets the name or
                // click sound without touching the score.
                MemoryActivity memoryActivity = (MemoryActivity)context;
                memoryActivity.stopSound();
                if (gameState.sayNames) {
                    memoryActivity.playSound(tileNames.get(gameState.game.gameBoard[x][y]), false);
                }
                else {
                    soundManager.playClick();
                }
            }
        }

        // Redraws even when click returned false.
        invalidate();

        // Any down event that lands on a board cell is consumed.
        return true;
    }

    /**
     * Zwalnia wszystkie bitmapy (logo, niewiadome, puste, znak zapytania).
     */
    public void recycleBitmap()
    {
        // Releases every bitmap the view owns, including emptyBitmap; the arrays must exist, so
        // this must follow init.
        for(int i = 0; i < logoBitmaps.length; i++) {
            if (logoBitmaps[i] != null) logoBitmaps[i].recycle();
        }
        for(int i = 0; i < unknownBitmaps.length; i++) {
            if (unknownBitmaps[i] != null) unknownBitmaps[i].recycle();
        }
        if (emptyBitmap != null) emptyBitmap.recycle();
        if (questionBitmap != null) questionBitmap.recycle();
    }

    /**
     * Same release but keeps emptyBitmap, which onSizeChanged recycles itself before making a new
     * one.
     */
    public void recycleBitmapNextLevel()
    {
        for(int i = 0; i < logoBitmaps.length; i++) {
            if (logoBitmaps[i] != null) logoBitmaps[i].recycle();
        }
        for(int i = 0; i < unknownBitmaps.length; i++) {
            if (unknownBitmaps[i] != null) unknownBitmaps[i].recycle();
        }
        if (questionBitmap != null) questionBitmap.recycle();
    }

    // Zmienia rozmiar bitmapy do podanych wymiarów z zachowaniem proporcji,
    // centrowaniem i przycinaniem nadmiaru.
    public Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        // Scales the source to cover the target and center-crops the overflow. Example: a 400x300
        // source into 250x250 gives xScale 0.625 and yScale 0.833; the larger wins, so the image
        // is drawn at 333x250 with left = -41.7 and top = 0.
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        // The larger factor makes both sides at least as big as the target, so no empty border is
        // left.
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        // A negative left or top places the overflow outside the bitmap, where the destination
        // canvas clips it.
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        // A null source rectangle means the whole source is drawn.
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    /**
     * Ustawia tryb odtwarzania nazw zwierząt.
     * Jeśli true, kliknięcie kafelka odtwarza nazwę zwierzęcia zamiast dźwięku kliknięcia.
     */
    public void setSayNames(boolean sayNames)
    {
        // Writes into the shared GameState, so onTouchEvent reads the new value on the next tap;
        // gameState must already be set by init.
        gameState.sayNames = sayNames;
    }

    /**
     * Rozpoczyna 600ms odliczanie timeout.
     * Po jego upływie wywoływane jest afterTimeout(); jeśli gra trwa, następuje zmiana
     * gracza, w przeciwnym razie gra jest kończona.
     * Kod jest przekazywany przez post() do wątku UI, bo Timer działa na własnym wątku.
     */
    public void startTimeoutCountdown() {
        // Runs on timeoutTimer's daemon thread. Each call schedules its own task; onTouchEvent
        // calls it only when a pair has just been turned and refuses taps while waiting, so one
        // task is pending per pair.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // post queues the work on the view's UI thread, so the game state, the activity
                // and invalidate are only touched there.
                post(new Runnable() {
                    @Override
                    public void run() {
                        // afterTimeout runs first so that isDone is checked on the updated board.
                        gameState.game.afterTimeout();

                        if (!gameState.game.isDone()) {
                            MemoryActivity memoryActivity = (MemoryActivity) context;
                            // The turn passes to the next player before the active player is
                            // shown.
                            memoryActivity.nextPlayer();
                            memoryActivity.showActivePlayer();
                            invalidate();
                        }
                        else {
                            // finishGame reveals the board and redraws it itself.
                            finishGame();
                        }
                    }
                });
            }
        }, 600L);
    }

    /**
     * Pixel geometry from computeLayout, replaced on every size change and read by onDraw,
     * onTouchEvent and the bitmap builders. tileSize is the side of a square tile, tileGap the
     * space between tiles, and offsetX and offsetY the board's top-left corner inside the view.
     */
    static class BoardLayout
    {
        int boardHeight;
        int boardWidth;
        int offsetX;
        int offsetY;
        int tileGap;
        int tileSize;
    }
}
