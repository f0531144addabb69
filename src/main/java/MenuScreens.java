/*
 * drives the screens outside battle as a state machine keyed by GameResources.screenId: onEnter
 * sets a screen up, onTick runs its per-frame logic and onPaint draws it, and a screen requests
 * the next state by writing GameResources.result. The screens cover splash and title pages, a
 * paged menu whose option entries cycle bytes of saveData, a zoomable and pannable view of a
 * picture rendered into an off-screen buffer, wrapped text pages, local and online ranking tables,
 * and name entry through a TextBox handled by commandAction. Network work runs on a thread that
 * updateLoading starts, and run picks the job from screenId; every job keeps the requestId it
 * started with and drops its result once that counter has been raised. Static fields carry data
 * between the steps, e.g. listItems from the gallery reply to the image request, playerName from
 * the name box to the name check and upload, and rankNames and rankScores from saved slots or a
 * server reply to the ranking table.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * screens chosen by GameResources.screenId; onEnter runs set-up, onTick the per-frame logic,
 * onPaint the drawing, run the network job and commandAction the name boxes
 */
public final class MenuScreens extends GameResources implements CommandListener, Runnable
{
  /**
   * set-up for the screen in screenId; states not listed need none. State 31 also builds its text
   * through initNameEntry
   */
  public final void onEnter()
  {
    // states 13, 14 and 15 put a TextBox in place of the game canvas instead of preparing a
    // screen, and 36 and 37 load the image that drawSplash needs before it paints
    switch ( GameResources.screenId )
    {
    case 0:
      initTitle();
      break;
    case 1:
      initZoomView();
      break;
    case 4:
      initMenu();
      break;
    case 5:
    case 8:
    case 9:
    case 10:
    case 12:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 32:
    case 33:
    case 34:
    case 35:
      initTextScreen();
      break;
    case 6:
      initVersion();
      break;
    case 7:
    case 16:
      initLoading();
      break;
    case 11:
      initList();
      break;
    case 13:
      showNameBoxDefault();
      break;
    case 14:
    case 15:
      showNameBox();
      break;
    case 27:
    case 28:
      initRanking();
      break;
    case 31:
      initNameEntry();
      break;
    case 36:
      loadBackdrop1999();
      break;
    case 37:
      loadBackdrop2000();
      break;
    }
  }

  public final void onTick()
  {
    // states 8, 10 and 31 share updateLoading with 7 and 16, so while they show text from
    // initTextScreen or initNameEntry they poll for cancel and start the background job on their
    // first frame; a state with no case here does nothing per frame
    switch ( GameResources.screenId )
    {
    case 0:
      updateTitle();
      break;
    case 1:
      updateZoom();
      break;
    case 4:
      updateMenu();
      break;
    case 5:
    case 9:
    case 12:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 32:
    case 33:
    case 34:
    case 35:
      updateText();
      break;
    case 6:
      updateScrollingText();
      break;
    case 7:
    case 8:
    case 10:
    case 16:
    case 31:
      updateLoading();
      break;
    case 11:
      updateList();
      break;
    case 27:
    case 28:
      updateRanking();
      break;
    case 36:
    case 37:
      tickSplash();
      break;
    }
  }

  public final void onPaint( Graphics g )
  {
    // 8, 10 and 31 show wrapped text through drawText while their job runs, whereas 7 and 16 show
    // drawLoading's progress bar; a state without a case paints nothing here
    switch ( GameResources.screenId )
    {
    case 0:
      drawTitleScreen( g );
      break;
    case 1:
      drawGameView( g );
      break;
    case 4:
      drawMenu( g );
      break;
    case 5:
    case 8:
    case 9:
    case 10:
    case 12:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
    case 31:
    case 32:
    case 33:
    case 34:
    case 35:
      drawText( g );
      break;
    case 6:
      drawScrollingText( g );
      break;
    case 7:
    case 16:
      drawLoading( g );
      break;
    case 11:
      drawList( g );
      break;
    case 27:
    case 28:
      drawRanking( g );
      break;
    case 36:
    case 37:
      drawSplash( g );
      break;
    }
  }
  /**
   * image drawn by drawSplash, set by the two backdrop loaders and cleared again by initTitle
   */
  public static Image backdrop;

  public final void initTitle()
  {
    // the splash image is released once the title is entered, so drawSplash needs a new load
    // before it runs again
    backdrop = null;

    GameResources.setSoftKeys( GameResources.continueCommand, GameResources.exitCommand );
  }

  public final void loadBackdrop1999()
  {
    try
    {
      backdrop = Image.createImage( "/1999.png" );
    }
    catch ( IOException ex )
    {
      ex.printStackTrace();
    }
  }

  public final void loadBackdrop2000()
  {
    try
    {
      backdrop = Image.createImage( "/2000.png" );
    }
    catch ( IOException ex )
    {
      ex.printStackTrace();
    }
  }

  public final void tickSplash()
  {
    // stays until a result is set, FIRE is pressed or 10 frames have passed; 36 then moves to 37
    // and 37 to state 0
    if ( ( GameResources.result >= 0 ) || ( GameResources.keyCode != Canvas.FIRE ) && ( GameResources.frameCounter < 10 ) )
      return;

    switch ( GameResources.screenId )
    {
    case 36:
      GameResources.result = 37;
      break;
    case 37:
      GameResources.result = 0;
    }
  }

  /**
   * needs backdrop loaded by loadBackdrop1999 or loadBackdrop2000; a failed load leaves the
   * previous value, which initTitle sets to null
   */
  public final void drawSplash( Graphics g )
  {
    /* the backdrops are laid out for a fixed 176x208 screen */

    g.setColor( 0xffFFFFFF );
    // the white fill shows around a backdrop smaller than the fixed 176x208 area
    g.fillRect( 0, 0, 176, 208 );

    // centring halves the spare space with a shift, e.g. a 150x180 image is drawn at (13, 14)
    g.drawImage( backdrop, ( 176 - backdrop.getWidth() ) >> 1, ( 208 - backdrop.getHeight() ) >> 1, Graphics.LEFT | Graphics.TOP );
  }

  public final void drawTitleScreen( Graphics g )
  {
    // frame 11 is tiled from the top-left over the whole buffer, the last row and column
    // overhanging the edge when the size is not a multiple of the tile; the other screens tile
    // their backgrounds the same way
    for ( int x = 0; x < GameResources.screenWidth; x += frameWidth( 11 ) )
      for ( int y = 0; y < GameResources.bufferHeight; y += frameHeight( 11 ) )
        drawFrame( g, 11, x, y, Graphics.LEFT | Graphics.TOP );

    // frames 13 and 17 are both centred, and 17 is drawn over 13
    drawFrame( g, 13, screenWidth / 2, bufferHeight / 2, Graphics.HCENTER | Graphics.VCENTER );

    drawFrame( g, 17, screenWidth / 2, bufferHeight / 2, Graphics.HCENTER | Graphics.VCENTER );

    // frame 16 sits 5 pixels below the top edge of the centred frame 13, clamped to 5 when frame
    // 13 is taller than the buffer; e.g. a buffer 208 high and frame 13 of 120 put it at y 49
    drawFrame( g, 16, screenWidth / 2, Math.max( 0, ( bufferHeight - frameHeight( 13 ) ) / 2 ) + 5, Graphics.HCENTER | Graphics.TOP );
  }

  public final void updateTitle()
  {
    // once a state has been requested, later frames leave everything as it is until the switch
    // happens; the other update methods start the same way
    if ( GameResources.result >= 0 )
      return;

    // leaves on FIRE or after 3 seconds of frames, e.g. 30 frames at 10 fps
    if ( ( GameResources.keyCode == Canvas.FIRE ) || ( GameResources.frameCounter >= 3 * Application.frameRate ) )
    {
      requestMusic( 0 );

      GameResources.result = 4;
      return;
    }

    // key code 21 leads to state 29 instead of the menu
    if ( GameResources.keyCode == 21 )
      GameResources.result = 29;
  }

  public final void initMenu()
  {
    // page 2 is replaced on every menu entry, so the first and last entries of its initializer are
    // never shown or chosen
    menuTree[ 2 ] = new int[][]{ { 15, 10 }, { 19, 1 } };

    // the buffer is rebuilt when it does not exist yet or ready is set: ready is cleared,
    // restorePhoto is called and the whole screen area is rendered at the current zoom and
    // position, which is what drawGameView later shows
    if ( ( GameResources.bufferImage == null ) || GameResources.ready )
    {
      GameResources.ready = false;
      GameResources.restorePhoto();
      renderRegion( 0, 0, GameResources.screenWidth, GameResources.screenHeight );
    }

    // clears a press left over from a previous visit, so the next FIRE starts a fresh delay
    pressTimer = 0;

    Thread.yield();

    GameResources.setSoftKeys( GameResources.selectCommand, GameResources.backCommand );
  }

  /* menu pages of { string id, action }: an action >= 0 is the next state,
  100 returns to the main menu, below -50 cycles an option page and other
  negative values open that page */

  public static int[][][] menuTree = new int[][][]{
    { { 12, -1 }, { 50, -2 }, { 16, -3 }, { 17, 5 }, { 18, -4 }, { 24, 6 }, { 1, -5 }, { 55, 38 } },
    { { 13, 3 }, { 14, 2 } },
    { { 40, 30 }, { 15, 10 }, { 19, 1 }, { 47, 15 } },
    { { 41, 28 }, { 42, 31 } },
    { { 0, -56 }, { 0, -57 } },
    { { 1, 29 }, { 6, 100 } },
    { { 20, 0 }, { 21, 0 } },
    { { 22, 1 }, { 23, 1 } }
  };

  public final void drawMenu( Graphics g )
  {
    for ( int x = 0; x < GameResources.screenWidth; x += frameWidth( 11 ) )
      for ( int y = 0; y < GameResources.bufferHeight; y += frameHeight( 11 ) )
        drawFrame( g, 11, x, y, Graphics.LEFT | Graphics.TOP );

    /* fit the menu items into the screen, scrolling if they do not fit */

    boolean scroll = false;

    // starts by assuming every entry of the page fits; a row is at least the font height plus 3
    // and at least as tall as marker frame 18
    int visibleItems = menuTree[ menuIndex ].length;
    int itemHeight = Math.max( GameResources.fontHeight + 3, GameResources.frameHeight( 18 ) );
    int itemsHeight = itemHeight * menuTree[ menuIndex ].length;

    // on overflow the rows are re-spaced to fill the buffer, e.g. 12 entries of 22 pixels in 208
    // give 9 visible rows of 23, and menuScroll moves just far enough to keep itemIndex in the
    // window
    if ( itemsHeight > GameResources.bufferHeight )
    {
      scroll = true;

      visibleItems = GameResources.bufferHeight / itemHeight;
      itemHeight = GameResources.bufferHeight / visibleItems;
      itemsHeight = itemHeight * visibleItems;

      if ( itemIndex < menuScroll )
        menuScroll = itemIndex;

      if ( itemIndex >= menuScroll + visibleItems )
        menuScroll = itemIndex - visibleItems + 1;
    }
    else
      menuScroll = 0;

    // centres the block of rows, e.g. 9 rows of 23 in 208 leave a top margin of 0
    int baseline = ( GameResources.bufferHeight - itemsHeight ) / 2;

    if ( scroll )
    {
      // the scroll bar is a white 4-pixel strip at the right with a 2-pixel thumb scaled by
      // bufferHeight - 2 over the entry count; e.g. 12 entries, 9 shown from menuScroll 3 and a
      // buffer of 208 give a thumb from y 52 that is 155 long
      g.setColor( 0xffFFFFFF );
      g.fillRect( GameResources.screenWidth - 4, 0, 4, GameResources.bufferHeight );

      g.setColor( 0x551D01 );
      g.fillRect( GameResources.screenWidth - 4 + 1, 1 + ( menuScroll * ( GameResources.bufferHeight - 2 ) / menuTree[ menuIndex ].length ), 2, ( ( menuScroll + visibleItems ) * ( GameResources.bufferHeight - 2 ) / menuTree[ menuIndex ].length ) - ( menuScroll * ( GameResources.bufferHeight - 2 ) / menuTree[ menuIndex ].length ) );
    }

    /* draw the visible menu items */

    for ( int i = menuScroll; i < ( menuScroll + visibleItems ); ++i )
    {
      String title = GameResources.getString( menuTree[ menuIndex ][ i ][ 0 ] );

      // an option-cycling entry shows the title of the option page entry whose index is the
      // saveData byte named by that page's first entry; e.g. action -56 reads page 6, and
      // saveData[0] of 1 shows string 21
      if ( menuTree[ menuIndex ][ i ][ 1 ] < -50 )
      {
        int optionPage = -50 - menuTree[ menuIndex ][ i ][ 1 ];

        title = GameResources.getString( menuTree[ optionPage ][ GameResources.saveData[ menuTree[ optionPage ][ 0 ][ 1 ] ] ][ 0 ] );
      }

      final int markerOffset = 2;

      // text is centred in the width left of the scroll bar when the bar is shown
      int iconX = GameResources.screenWidth - ( scroll ? 4 : 0 );

      int offsetX = ( iconX - GameResources.boldFont.stringWidth( title ) ) / 2;

      // the selected row gets marker frame 18, or frame 7 while a press is pending, 15 pixels left
      // of the text, and a gradient box 2 pixels wider than the text on each side; the text is
      // drawn afterwards so it stays on top
      if ( i == itemIndex )
      {
        if ( pressTimer == 0 )
          GameResources.drawFrame( g, 18, offsetX - 15, baseline + ( itemHeight / 2 ), Graphics.HCENTER | Graphics.VCENTER );
        else
          GameResources.drawFrame( g, 7, offsetX - 15, baseline + ( itemHeight / 2 ), Graphics.HCENTER | Graphics.VCENTER );

        BattleScene.drawGradientBox( g, offsetX - markerOffset, baseline, GameResources.boldFont.stringWidth( title ) + ( markerOffset * 2 ), itemHeight, 0x692A11 );
      }

      g.setColor( 0xFFFFFF );
      g.drawString( title, offsetX, baseline + ( ( itemHeight - GameResources.fontHeight ) / 2 ), Graphics.TOP | Graphics.LEFT );

      baseline += itemHeight;
    }
  }
  /**
   * index into menuTree of the page being shown
   */
  public static int menuIndex;
  /**
   * selected entry on that page
   */
  public static int itemIndex;
  /**
   * first visible entry when the page overflows the buffer
   */
  public static int menuScroll;
  /**
   * 0 when idle, otherwise the frames counted since FIRE; the gallery list uses the same counter
   */
  public static int pressTimer;

  public final void updateMenu()
  {
    if ( GameResources.result >= 0 )
      return;

    // a press takes effect when pressTimer reaches 5, four frames after FIRE
    if ( pressTimer > 0 )
    {
      pressTimer++;

      if ( pressTimer >= 5 )
      {
        if ( menuTree[ menuIndex ][ itemIndex ][ 1 ] == 100 )
        {
          menuIndex = 0;
          // returning to the main page selects its 退出 item, the one before 购买完整版
          itemIndex = menuTree[ menuIndex ].length - 2;
          menuScroll = 0;
        }
        else
          if ( menuTree[ menuIndex ][ itemIndex ][ 1 ] >= 0 )
            GameResources.result = menuTree[ menuIndex ][ itemIndex ][ 1 ];
          else
            if ( menuTree[ menuIndex ][ itemIndex ][ 1 ] < -50 )
            {
              // e.g. action -57 gives option page 7, whose first entry names saveData[1]; with two
              // entries the byte goes 0, 1, 0, and a page naming saveData[0] also stops the music
              // on each change
              int optionPage = -50 - menuTree[ menuIndex ][ itemIndex ][ 1 ];

              GameResources.saveData[ menuTree[ optionPage ][ 0 ][ 1 ] ] = ( byte ) ( ( GameResources.saveData[ menuTree[ optionPage ][ 0 ][ 1 ] ] + 1 ) % ( menuTree[ optionPage ].length ) );

              if ( menuTree[ optionPage ][ 0 ][ 1 ] == 0 )
                GameResources.stopMusic();

              // the new option value is persisted at once through saveRecord
              GameResources.saveRecord();
            }
            else
            {
              // e.g. action -3 opens page 3 with its first entry selected
              menuIndex = -menuTree[ menuIndex ][ itemIndex ][ 1 ];
              itemIndex = 0;
              menuScroll = 0;
            }

        // when a state was requested the timer is kept, so the pressed marker stays drawn until
        // the switch; otherwise it is cleared and input is accepted again
        if ( GameResources.result < 0 )
          pressTimer = 0;
      }
    }
    else
      switch ( GameResources.keyCode )
      {
      case Canvas.UP:
        // wraps around, e.g. on a page of 8, UP from entry 0 goes to 7 and DOWN from 7 to 0;
        // adding the length first keeps the left operand of % non-negative
        itemIndex = ( itemIndex + menuTree[ menuIndex ].length - 1 ) % menuTree[ menuIndex ].length;
        break;

      case Canvas.DOWN:
        itemIndex = ( itemIndex + menuTree[ menuIndex ].length + 1 ) % menuTree[ menuIndex ].length;
        break;

      case Canvas.FIRE:
        requestMusic( 2 );
        pressTimer = 1;
        break;

      case 21:
        if ( menuIndex == 0 )
        {
          // on the main page key 21 opens the page named by the entry before the last, page 5 in
          // the table above
          menuIndex = -menuTree[ 0 ][ menuTree[ 0 ].length - 2 ][ 1 ];
          itemIndex = 0;
          menuScroll = 0;

          break;
        }

        /* find the item that opens the current page */

        int i = 0;
        int j = 0;

        // scans the pages in order for the entry whose action opens the current page and goes back
        // to it with that entry selected, e.g. from page 3 to main-page entry 2; if no entry
        // matches, i ends past the table and nothing changes
        while ( ( i < menuTree.length ) && ( j < menuTree[ i ].length ) && ( menuTree[ i ][ j ][ 1 ] != -menuIndex ) )
        {
          j++;

          if ( j >= menuTree[ i ].length )
          {
            i++;
            j = 0;
          }
        }

        if ( ( i < menuTree.length ) && ( j < menuTree[ i ].length ) )
        {
          menuIndex = i;
          itemIndex = j;
          menuScroll = 0;
        }
        break;
      }

    if ( itemIndex < menuScroll )
      menuScroll = itemIndex;

    // counts rows of fontHeight + 3 whatever the height of frame 18; drawMenu recomputes
    // menuScroll from its own row height on every paint when the page overflows
    int visibleItems = GameResources.bufferHeight / ( GameResources.fontHeight + 3 );

    if ( menuScroll + visibleItems <= itemIndex )
      menuScroll = itemIndex - 1 - visibleItems;
  }
  /**
   * zoom percent at which the anchor in savedOffsetX and savedOffsetY was taken
   */
  public int savedZoom;
  /**
   * view x in zoomed-picture pixels, savedX plus offsetX, at savedZoom
   */
  public int savedOffsetX;
  /**
   * view y in zoomed-picture pixels, savedY plus offsetY, at savedZoom
   */
  public int savedOffsetY;

  public final void initZoomView()
  {
    // the zoom, in percent, and the absolute view position are the anchor that
    // zooming keeps centred
    savedZoom = GameResources.zoom;
    savedOffsetX = GameResources.savedX + GameResources.offsetX;
    savedOffsetY = GameResources.savedY + GameResources.offsetY;

    BattleScene.overlayShown = false;

    GameResources.setSoftKeys( GameResources.saveCommand, null );
  }

  /* keeps the view inside the zoomed picture and stores the remaining offset */

  public static final void clampView( int x, int y )
  {
    // scrolling inside the picture only happens when the zoomed width exceeds the screen and x is
    // not negative, and savedX is held between 0 and zoomed width minus screen width; e.g. a photo
    // 200 wide at 150% is 300, and on a 176 screen x 150 gives savedX 124
    if ( ( GameResources.screenWidth < GameResources.photo.getWidth() * GameResources.zoom / 100 ) && ( x >= 0 ) )
    {
      if ( x + GameResources.screenWidth >= GameResources.photo.getWidth() * GameResources.zoom / 100 )
        GameResources.savedX = GameResources.photo.getWidth() * GameResources.zoom / 100 - GameResources.screenWidth;
      else
        GameResources.savedX = x;
    }
    else
      GameResources.savedX = 0;

    if ( ( GameResources.screenHeight < GameResources.photo.getHeight() * GameResources.zoom / 100 ) && ( y >= 0 ) )
    {
      if ( y + GameResources.screenHeight >= GameResources.photo.getHeight() * GameResources.zoom / 100 )
        GameResources.savedY = GameResources.photo.getHeight() * GameResources.zoom / 100 - GameResources.screenHeight;
      else
        GameResources.savedY = y;
    }
    else
      GameResources.savedY = 0;

    // the part of the position that savedX and savedY cannot take is left in offsetX and offsetY,
    // e.g. 26 in the example above; a picture narrower than the screen with x -20 gives offsetX
    // -20, which drawGameView turns into a shift of 20 pixels to the right
    GameResources.offsetX = x - GameResources.savedX;
    GameResources.offsetY = y - GameResources.savedY;
  }

  /* renders a region of the zoomed picture into the buffer, in columns and rows
  sized so that the scaling stays even */

  public static final void renderRegion( int x, int y, int w, int h )
  {
    // drawing stays true for the whole render, which makes drawGameView show the unscaled photo
    // instead of the half-filled buffer
    drawing = true;

    Graphics gr = GameResources.bufferGraphics;

    // the region is cleared to white first, so any part beyond the zoomed picture's edge, which
    // the loops skip, stays white
    gr.setColor( 0xFFFFFF );
    gr.fillRect( x, y, w, h );

    int col = x;
    int imageWidth = GameResources.photo.getWidth() * GameResources.zoom / 100;
    int imageHeight = GameResources.photo.getHeight() * GameResources.zoom / 100;

    // columns advance strip by strip until the region or the zoomed picture ends; savedX + col is
    // the position in zoomed-picture pixels
    while ( ( col < x + w ) && ( GameResources.savedX + col < imageWidth ) )
    {
      int shift = 0;
      int colWidth;

      // at 100% a single strip covers the whole region width
      if ( GameResources.zoom == 100 )
        colWidth = w;
      else
        if ( ( w > 1 ) && ( h > 1 ) && ( GameResources.tempImage != null ) )
        {
          gr = GameResources.tempGraphics;
          shift = -col;
          colWidth = GameResources.screenWidth;
        }
        else
          if ( GameResources.zoom < 100 )
          {
            // zooming out, strips end at multiples of step in zoomed pixels and the source offset
            // jumps by one column between strips; e.g. 75% gives step 3, so at savedX 0 columns 0
            // to 2 are drawn at offset 0 and 3 to 5 at offset -1, three screen columns for four
            // source columns; below 50% step is 1 and each column is drawn alone
            int step = Math.max( GameResources.zoom / ( 100 - GameResources.zoom ), 1 );

            colWidth = step - ( col + GameResources.savedX ) % step;
          }
          else
          {
            // zooming in, strips are up to 100 / (zoom - 100) columns wide with one source column
            // repeated between them, e.g. 125% gives strips of 4 and a repeat every 5 screen
            // columns
            if ( ( colWidth = Math.max( 100 / ( GameResources.zoom - 100 ), 1 ) ) > 1 )
              colWidth -= ( col + GameResources.savedX ) % ( colWidth + 1 );

            if ( colWidth == 0 )
              colWidth = 1;
          }

      int rowHeight;

      // rows are cut by the same rule as columns, so each clip rectangle is a block with one
      // source offset; at 100% a single row pass covers the whole height
      for ( int row = y; ( row < y + h ) && ( GameResources.savedY + row < imageHeight ); row += rowHeight )
      {
        if ( GameResources.zoom < 100 )
        {
          int step = Math.max( GameResources.zoom / ( 100 - GameResources.zoom ), 1 );

          rowHeight = step - ( row + GameResources.savedY ) % step;
        }
        else
          if ( GameResources.zoom > 100 )
          {
            if ( ( rowHeight = Math.max( 100 / ( GameResources.zoom - 100 ), 1 ) ) > 1 )
              rowHeight -= ( row + GameResources.savedY ) % ( rowHeight + 1 );

            if ( rowHeight == 0 )
              rowHeight = 1;
          }
          else
            rowHeight = h;

        gr.setClip( col + shift, row, colWidth, rowHeight );
        // the unscaled picture is placed so that source column (savedX + col) * 100 / zoom lands
        // on screen column col, e.g. zoom 200, savedX 0, col 10 puts source column 5 at x 10 by
        // drawing the image at x 5
        gr.drawImage( GameResources.photo, col + shift - ( GameResources.savedX + col ) * 100 / GameResources.zoom, row - ( GameResources.savedY + row ) * 100 / GameResources.zoom, 0 );
      }

      // at 100% the single strip has already filled the region width
      if ( GameResources.zoom == 100 )
      {
        col += colWidth;
        continue;
      }

      if ( ( w > 1 ) && ( h > 1 ) && ( GameResources.tempImage != null ) )
      {
        /* spread the rendered strip over the columns it covers */

        int stripWidth = colWidth;
        boolean done = false;
        // stripX is the x at which the photo was drawn into tempImage, so temp column k holds
        // source column k - stripX
        int stripX = col + shift - ( GameResources.savedX + col ) * 100 / GameResources.zoom;

        while ( !done && ( col < x + w ) && ( GameResources.savedX + col < imageWidth ) )
        {
          int sliceWidth;

          if ( GameResources.zoom < 100 )
          {
            int step = Math.max( GameResources.zoom / ( 100 - GameResources.zoom ), 1 );

            sliceWidth = step - ( col + GameResources.savedX ) % step;
          }
          else
          {
            if ( ( sliceWidth = Math.max( 100 / ( GameResources.zoom - 100 ), 1 ) ) > 1 )
              sliceWidth -= ( col + GameResources.savedX ) % ( sliceWidth + 1 );

            if ( sliceWidth == 0 )
              sliceWidth = 1;
          }

          if ( GameResources.tempImage != null )
          {
            GameResources.bufferGraphics.setClip( col, 0, sliceWidth, GameResources.screenHeight );
            // the draw offset col - src - stripX, where src is (savedX + col) * 100 / zoom, puts
            // the temp column holding source column src on screen column col; slices use the strip
            // width rule, so each keeps one offset
            GameResources.bufferGraphics.drawImage( GameResources.tempImage, col - ( GameResources.savedX + col ) * 100 / GameResources.zoom - stripX, 0, 0 );

            // while the slice ends within the stripWidth columns rendered into tempImage the next
            // slice follows; otherwise col jumps to the end of that content, never backwards, and
            // the outer loop renders a new strip from there
            if ( col + sliceWidth <= col - ( GameResources.savedX + col ) * 100 / GameResources.zoom - stripX + stripWidth )
            {
              col += sliceWidth;
              continue;
            }

            done = true;
            col = Math.max( col, col - ( GameResources.savedX + col ) * 100 / GameResources.zoom - stripX + stripWidth );
            continue;
          }

          int source;

          if ( ( source = ( GameResources.savedX + col ) * 100 / GameResources.zoom + stripX ) >= GameResources.screenWidth )
          {
            done = true;
            continue;
          }

          if ( source != col )
            gr.copyArea( Math.max( 0, source ), 0, Math.min( source + sliceWidth, GameResources.screenWidth ) - Math.max( 0, source ), GameResources.screenHeight, col + Math.max( 0, source ) - source, 0, Graphics.LEFT | Graphics.TOP );

          col += Math.min( source + sliceWidth, GameResources.screenWidth ) - source;
        }

        continue;
      }

      col += colWidth;
    }

    // restores a full-screen clip on the Graphics used last
    gr.setClip( 0, 0, GameResources.screenWidth, GameResources.screenHeight );

    drawing = false;
  }

  public final void drawGameView( Graphics g )
  {
    // thickness of the white frame drawn round the picture
    final int panelWidth = 5;

    // left, top, w and h bound the picture's screen rectangle widened by the frame: it starts at
    // -offsetX and runs for the zoomed size less savedX, clamped to the screen; e.g. offsetX -20,
    // savedX 0 and a picture 100 wide at 100% give left 15 and w 110
    int left = Math.max( 0, -GameResources.offsetX - panelWidth );
    int top = Math.max( 0, Math.min( GameResources.screenHeight, -GameResources.offsetY ) - panelWidth );
    int w = Math.min( GameResources.screenWidth, -GameResources.offsetX - GameResources.savedX + ( GameResources.photo.getWidth() * GameResources.zoom / 100 ) + panelWidth ) - left;
    int h = Math.min( GameResources.screenHeight, Math.max( 0, -GameResources.offsetY - GameResources.savedY + ( GameResources.photo.getHeight() * GameResources.zoom / 100 ) ) + panelWidth ) - top;

    // while rendering, background tiles are drawn only where they are not wholly inside that
    // rectangle; otherwise they cover the whole screen and the buffer is drawn over them
    for ( int i = 0; i < GameResources.screenWidth; i += GameResources.frameWidth( 11 ) )
      for ( int j = 0; j < GameResources.screenHeight; j += GameResources.frameHeight( 11 ) )
        if ( ( !drawing ) || ( ( left > i ) || ( top > j ) || ( ( left + w ) < i + GameResources.frameWidth( 11 ) ) || ( ( top + h ) < j + GameResources.frameHeight( 11 ) ) ) )
          GameResources.drawFrame( g, 11, i, j, Graphics.LEFT | Graphics.TOP );

    // during a render only the tiles and the centred unscaled photo are shown, without the frame
    // or the panels
    if ( drawing )
    {
      g.drawImage( GameResources.photo, GameResources.screenWidth / 2, GameResources.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );

      return;
    }

    // the clip ends where the zoomed picture ends, never below 0, so buffer columns and rows past
    // its edge do not show
    g.setClip( 0, 0,
      Math.max( 0,
      Math.min( GameResources.screenWidth,
      -GameResources.offsetX - GameResources.savedX + ( GameResources.photo.getWidth() * GameResources.zoom / 100 ) ) ),
      Math.max( 0, Math.min( GameResources.screenHeight, -GameResources.offsetY - GameResources.savedY + ( GameResources.photo.getHeight() * GameResources.zoom / 100 ) ) ) );
    g.drawImage( GameResources.bufferImage, -GameResources.offsetX, -GameResources.offsetY, Graphics.LEFT | Graphics.TOP );
    // reopens the clip to the full buffer height; the panels lie between screenHeight and
    // bufferHeight, below the picture area
    g.setClip( 0, 0, GameResources.screenWidth, GameResources.bufferHeight );

    /* white frame around the picture */

    g.setColor( 0xffFFFFFF );
    g.fillRect( left, top, panelWidth, h );
    g.fillRect( left + w - panelWidth, top, panelWidth, h );
    g.fillRect( left + panelWidth, top, w - ( panelWidth << 1 ), panelWidth );
    g.fillRect( left + panelWidth, top + h - panelWidth, w - ( panelWidth << 1 ), panelWidth );

    /* zoom percentage and help text below the view */

    int panelHeight = screenHeight;

    // the zoom box is as wide as the wider of 999% and the current value, plus 8, so it keeps its
    // width as the digits change
    w = Math.max( GameResources.boldFont.stringWidth( "999%" ), GameResources.boldFont.stringWidth( GameResources.zoom + "%" ) ) + 8;

    BattleScene.drawPanel( g, 0, panelHeight, w, GameResources.bufferHeight - panelHeight );
    BattleScene.drawPanel( g, w, panelHeight, screenWidth - w, GameResources.bufferHeight - panelHeight );

    g.setColor( 0xFFFF00 );

    int textY = panelHeight + ( ( GameResources.bufferHeight - panelHeight - GameResources.fontHeight ) / 2 );

    g.drawString( zoom + "%", w - 4, textY, Graphics.TOP | Graphics.RIGHT );

    g.setClip( w + 3, 0, screenWidth - w - 6, bufferHeight );

    /* scroll the help text if it is too wide */

    if ( GameResources.boldFont.stringWidth( GameResources.getString( 11 ) ) > ( screenWidth - w - 6 ) )
    {
      g.drawString( GameResources.getString( 11 ), screenWidth - ( ( GameResources.frameCounter * 3 ) % ( screenWidth + GameResources.boldFont.stringWidth( GameResources.getString( 11 ) ) ) ), textY, Graphics.TOP | Graphics.LEFT );
      return;
    }

    // otherwise the help text is centred in the space right of the zoom box
    g.drawString( GameResources.getString( 11 ), ( screenWidth + w ) / 2, textY, Graphics.TOP | Graphics.HCENTER );
  }

  public final void updateZoom()
  {
    if ( GameResources.result >= 0 )
      return;

    boolean stateChanged = false;

    // a nonzero heldKey takes precedence over keyCode
    int controlKey = GameResources.heldKey;

    if ( controlKey == 0 )
      controlKey = GameResources.keyCode;

    int dx = 0, dy = 0;
    int newZoom = GameResources.zoom;

    switch ( controlKey )
    {
    case Canvas.UP:
      dy = -1;
      break;

    case Canvas.LEFT:
      dx = -1;
      break;

    case Canvas.RIGHT:
      dx = 1;
      break;

    case Canvas.DOWN:
      dy = 1;
      break;

    case Canvas.FIRE:
      // FIRE sets the global frame rate to 10 before requesting state 33
      Application.frameRate = 10;
      GameResources.result = 33;
      break;

    case Canvas.KEY_NUM1:
      // tens steps snap to the nearest multiple of ten first, e.g. 103 and 97 both become 110 with
      // key 1 and 90 with key 3
      newZoom = ( ( newZoom + 5 ) / 10 ) * 10;
      newZoom += 10;
      break;

    case Canvas.KEY_NUM3:
      newZoom = ( ( newZoom + 5 ) / 10 ) * 10;
      newZoom -= 10;

      // zoom never drops below 5, keeping it positive for the divisions by zoom in
      // renderRegion and clampView
      if ( newZoom < 5 )
        newZoom = 5;

      break;

    case Canvas.KEY_NUM7:
      // keys 7 and 9 change the zoom by one percent; key 9 is floored at 5 like key 3
      newZoom++;
      break;

    case Canvas.KEY_NUM9:
      if ( --newZoom < 5 )
        newZoom = 5;

      break;
    }

    // the default render area is the whole screen; a pan narrows it to the uncovered edge when the
    // buffer can be shifted
    int x = 0, y = 0, w = GameResources.screenWidth, h = GameResources.screenHeight;

    if ( ( dx == 0 ) && ( dy == 0 ) )
    {
      if ( newZoom != GameResources.zoom )
      {
        int width = GameResources.screenWidth;
        int height = GameResources.screenHeight;

        // zoom is set before clampView, which scales by it; e.g. anchor 100 at 100% on a 176-wide
        // screen gives 194 at 150%
        GameResources.zoom = newZoom;

        /* keep the view centred while zooming */

        clampView( ( savedOffsetX + width / 2 ) * GameResources.zoom / savedZoom - width / 2, ( savedOffsetY + height / 2 ) * GameResources.zoom / savedZoom - height / 2 );

        stateChanged = true;
      }
    }
    else
    {
      // x and y first hold the old scroll so that a change can be detected after clampView
      x = GameResources.savedX;
      y = GameResources.savedY;

      savedZoom = GameResources.zoom;
      // a pan resets the zoom anchor to the new position at the current zoom, so later zooming
      // centres on where the view was moved; RIGHT gives dx 1, moving the view position 1 left and
      // the picture 1 pixel right
      savedOffsetX = GameResources.savedX + GameResources.offsetX - dx;
      savedOffsetY = GameResources.savedY + GameResources.offsetY - dy;

      clampView( GameResources.savedX + GameResources.offsetX - dx, GameResources.savedY + GameResources.offsetY - dy );

      // when clampView leaves savedX and savedY unchanged, e.g. while offsetX takes the pan,
      // nothing is rendered and the move shows only through drawGameView drawing the buffer at the
      // new offset
      if ( ( x != GameResources.savedX ) || ( y != GameResources.savedY ) )
      {
        // x and y are reset to 0; without a temp image w and h stay full screen, so the whole view
        // is rendered again
        x = y = 0;

        if ( GameResources.tempImage != null )
        {
          if ( GameResources.tempImage != null )
          {
            // copies the buffer to tempImage and draws it back shifted by dx and dy; only one of
            // them is nonzero because one key sets one of them
            GameResources.tempGraphics.drawImage( GameResources.bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP );

            GameResources.bufferGraphics.drawImage( GameResources.tempImage, dx, dy, Graphics.LEFT | Graphics.TOP );
          }
          else
            GameResources.bufferGraphics.copyArea( 0, 0, GameResources.screenWidth, GameResources.screenHeight, dx, dy, Graphics.LEFT | Graphics.TOP );

          /* only the uncovered edge needs to be rendered */

          if ( dx < 0 )
          {
            // e.g. dx -1 renders only the 1-pixel column at screenWidth - 1, and dy 1 only the top
            // row
            x = GameResources.screenWidth + dx;
            w = -dx;
          }
          else
            if ( dx > 0 )
            {
              x = 0;
              w = dx;
            }
            else
              if ( dy < 0 )
              {
                y = GameResources.screenHeight + dy;
                h = -dy;
              }
              else
                if ( dy > 0 )
                {
                  y = 0;
                  h = dy;
                }
        }

        stateChanged = true;
      }
    }

    if ( stateChanged )
      renderRegion( x, y, w, h );
  }
  /**
   * gallery entries: slot 0 is the local item, set by initList or by a name entered in state 14,
   * and the rest come from fetchGalleryList
   */
  public static String[] listItems;
  /**
   * selected entry; fetchImage requests the name held there
   */
  public static int listIndex;
  /**
   * first visible entry when the list overflows the buffer
   */
  public static int listScroll;

  public final void initList()
  {
    // listItems must exist already; fetchGalleryList builds it with slot 0 left for this string
    listItems[ 0 ] = GameResources.getString( 46 );
    listIndex = 0;
    listScroll = 0;
    pressTimer = 0;

    GameResources.setSoftKeys( GameResources.selectCommand, GameResources.backCommand );
  }

  public final void drawList( Graphics g )
  {
    for ( int x = 0; x < GameResources.screenWidth; x += frameWidth( 11 ) )
      for ( int y = 0; y < GameResources.bufferHeight; y += frameHeight( 11 ) )
        drawFrame( g, 11, x, y, Graphics.LEFT | Graphics.TOP );

    /* fit the list items into the screen, scrolling if they do not fit */

    boolean scroll = false;

    // layout, scroll bar and highlight follow drawMenu, using listItems, listIndex and listScroll
    // in place of the menu page
    int visibleItems = listItems.length;
    int itemHeight = Math.max( GameResources.fontHeight + 3, GameResources.frameHeight( 18 ) );
    int itemsHeight = itemHeight * listItems.length;

    if ( itemsHeight > GameResources.bufferHeight )
    {
      scroll = true;

      visibleItems = GameResources.bufferHeight / itemHeight;
      itemHeight = GameResources.bufferHeight / visibleItems;
      itemsHeight = itemHeight * visibleItems;

      if ( listIndex < listScroll )
        listScroll = listIndex;

      if ( listIndex >= listScroll + visibleItems )
        listScroll = listIndex - visibleItems + 1;
    }
    else
      listScroll = 0;

    int baseline = ( GameResources.bufferHeight - itemsHeight ) / 2;

    if ( scroll )
    {
      g.setColor( 0xffFFFFFF );
      g.fillRect( GameResources.screenWidth - 4, 0, 4, GameResources.bufferHeight );

      g.setColor( 0x551D01 );
      g.fillRect( GameResources.screenWidth - 4 + 1, 1 + ( listScroll * ( GameResources.bufferHeight - 2 ) / listItems.length ), 2, ( ( listScroll + visibleItems ) * ( GameResources.bufferHeight - 2 ) / listItems.length ) - ( listScroll * ( GameResources.bufferHeight - 2 ) / listItems.length ) );
    }

    /* draw the visible list items */

    for ( int i = listScroll; i < ( listScroll + visibleItems ); ++i )
    {
      String title = listItems[ i ];

      final int markerOffset = 2;

      int iconX = GameResources.screenWidth - ( scroll ? 4 : 0 );

      int offsetX = ( iconX - GameResources.boldFont.stringWidth( title ) ) / 2;

      if ( i == listIndex )
      {
        if ( pressTimer == 0 )
          GameResources.drawFrame( g, 18, offsetX - 15, baseline + ( itemHeight / 2 ), Graphics.HCENTER | Graphics.VCENTER );
        else
          GameResources.drawFrame( g, 7, offsetX - 15, baseline + ( itemHeight / 2 ), Graphics.HCENTER | Graphics.VCENTER );

        BattleScene.drawGradientBox( g, offsetX - markerOffset, baseline, GameResources.boldFont.stringWidth( title ) + ( markerOffset * 2 ), itemHeight, 0x692A11 );
      }

      g.setColor( 0xFFFFFF );
      g.drawString( title, offsetX, baseline + ( ( itemHeight - GameResources.fontHeight ) / 2 ), Graphics.TOP | Graphics.LEFT );

      baseline += itemHeight;
    }
  }

  public final void updateList()
  {
    if ( GameResources.result >= 0 )
      return;

    if ( pressTimer > 0 )
    {
      pressTimer++;

      // after the press delay, entry 0 leads to state 12 and a gallery entry to state 16, whose
      // job fetchImage downloads it; pressTimer is not cleared, so the pressed marker stays until
      // the switch
      if ( pressTimer >= 5 )
        if ( listIndex > 0 )
          GameResources.result = 16;
        else
          GameResources.result = 12;
    }
    else
      switch ( GameResources.keyCode )
      {
      case Canvas.UP:
        listIndex = ( listIndex + listItems.length - 1 ) % listItems.length;
        break;

      case Canvas.DOWN:
        listIndex = ( listIndex + listItems.length + 1 ) % listItems.length;
        break;

      case Canvas.FIRE:
        requestMusic( 2 );
        pressTimer = 1;
        break;

      // key 21 goes back to the menu, state 4
      case 21:
        GameResources.result = 4;
        break;
      }

    if ( listIndex < listScroll )
      listScroll = listIndex;

    int visibleItems = GameResources.bufferHeight / ( GameResources.fontHeight + 3 );

    if ( listScroll + visibleItems <= listIndex )
      listScroll = listIndex - 1 - visibleItems;
  }
  /**
   * id read from postScore replies and saved at saveData offset 18; sent only when positive
   */
  public static int userId;
  /**
   * the typed name in states 14 and 15, checked by commandAction; initNameEntry replaces it with
   * the hex form of ranking slot 0's name for postScore
   */
  public static String playerName = "";
  /**
   * score of ranking slot 0, loaded by initNameEntry and sent by postScore
   */
  public static int score;
  /**
   * true while renderRegion fills the buffer; read by drawGameView
   */
  public static boolean drawing;

  public static final String replaceToken( String s, String token, int value )
  {
    return replaceToken( s, token, Integer.toString( value ) );
  }

  public static final String replaceToken( String s, String token, String value )
  {
    // rebuilds s around the first remaining occurrence until none is left, so every occurrence is
    // replaced, e.g. a<n>b<n> with token <n> and value 5 gives a5b5
    while ( s.indexOf( token ) >= 0 )
    {
      int index = s.indexOf( token );

      String replaced = ( ( index > 0 ) ? s.substring( 0, index ) : "" ) + value;

      if ( index + token.length() < s.length() )
        replaced += s.substring( index + token.length() );

      s = replaced;
    }

    return s;
  }
  /**
   * lines from wrapLines for the current text, loading or version screen
   */
  public static String[] wrappedLines;
  /**
   * first line shown when the text overflows
   */
  public static int lineScroll;

  public final void initTextScreen()
  {
    int text = 0;

    // maps the calling state to a string id; 8, 10 and 31 share string 30, which initLoading also
    // shows
    switch ( GameResources.screenId )
    {
    case 5:
      text = 26;
      break;
    case 6:
      text = 27;
      break;
    case 8:
    case 10:
    case 31:
      text = 30;
      break;
    case 9:
      text = 49;
      break;
    case 12:
      text = 28;
      break;
    case 17:
    case 18:
      text = 29;
      break;
    case 19:
      text = 48;
      break;
    case 20:
      text = 31;
      break;
    case 21:
      text = 32;
      break;
    case 22:
      text = 33;
      break;
    case 23:
      text = 34;
      break;
    case 24:
      text = 35;
      break;
    case 25:
      text = 36;
      break;
    case 26:
      text = 37;
      break;
    case 32:
      text = 43;
      break;
    case 33:
      text = 53;
      break;
    case 34:
    case 35:
      text = 54;
      break;
    }

    /* augment text with values */

    String s = GameResources.getString( text );

    // state 26 shows the rank counted from 1 and the battle score; findRankSlot gives -1 for a
    // score below the whole table, which shows as 0
    if ( GameResources.screenId == 26 )
    {
      /* place ranking number and score */

      s = replaceToken( s, "<ranking>", findRankSlot() + 1 );
      s = replaceToken( s, "<score>", BattleScene.score );
    }

    if ( ( GameResources.screenId == 5 ) || ( GameResources.screenId == 12 ) )
      s = replaceToken( s, "<link>", GameResources.host );

    // state 32 shows the score now in ranking slot 0
    if ( GameResources.screenId == 32 )
      s = replaceToken( s, "<#>", GameResources.loadInt( 445 ) );

    // state 21 names the gallery entry chosen in the list
    if ( GameResources.screenId == 21 )
      s = replaceToken( s, "<name>", listItems[ listIndex ] );

    if ( ( GameResources.screenId == 19 ) || ( GameResources.screenId == 9 ) )
      s = replaceToken( s, "<name>", playerName );

    // wraps 4 pixels narrower than the screen; if the lines then overflow the buffer they are
    // wrapped again 4 pixels narrower to leave room for the scroll bar drawText draws
    wrappedLines = wrapLines( s, GameResources.screenWidth - 4 );

    if ( wrappedLines.length * ( GameResources.fontHeight + 1 ) > GameResources.bufferHeight )
      wrappedLines = wrapLines( s, GameResources.screenWidth - 4 - 4 );

    lineScroll = 0;

    /* soft keys depend on the screen */

    switch ( GameResources.screenId )
    {
    case 5:
    case 6:
    case 9:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    case 26:
      GameResources.setSoftKeys( GameResources.okCommand, null );
      break;
    case 8:
    case 10:
    case 31:
      GameResources.setSoftKeys( null, GameResources.cancelCommand );
      break;
    case 12:
      GameResources.setSoftKeys( GameResources.continueCommand, GameResources.backCommand );
      break;
    case 32:
    case 33:
      GameResources.setSoftKeys( GameResources.yesCommand, GameResources.noCommand );
      break;
    case 34:
    case 35:
      GameResources.setSoftKeys( null, null );
      break;
    }
  }

  public final void drawText( Graphics g )
  {
    for ( int x = 0; x < GameResources.screenWidth; x += frameWidth( 11 ) )
      for ( int y = 0; y < GameResources.bufferHeight; y += frameHeight( 11 ) )
        drawFrame( g, 11, x, y, Graphics.LEFT | Graphics.TOP );

    boolean fits = false;

    // line pitch is the font height plus 1, e.g. a font of 14 gives 15 and 10 lines take 150
    // pixels
    int space = GameResources.fontHeight + 1;
    int visibleLines = 0;
    int baseline = 0;

    if ( ( wrappedLines.length * ( space ) ) <= GameResources.bufferHeight )
    {
      fits = true;

      // fitting text is centred vertically
      baseline = ( GameResources.bufferHeight - ( wrappedLines.length * ( space ) ) + 1 ) / 2;
    }
    else
    {
      // overflowing text shows bufferHeight / space lines spread evenly, e.g. a font of 14 in 208
      // pixels gives 13 lines at pitch 16 and a top of 1
      visibleLines = GameResources.bufferHeight / space;

      /* re-calculate space */

      space = GameResources.bufferHeight / visibleLines;
      baseline = ( GameResources.bufferHeight - ( ( visibleLines - 1 ) * space ) - GameResources.fontHeight ) / 2;
    }

    if ( !fits )
    {
      g.setColor( 0xffFFFFFF );
      g.fillRect( GameResources.screenWidth - 4, 0, 4, GameResources.bufferHeight );

      g.setColor( 0x551D01 );
      g.fillRect( GameResources.screenWidth - 4 + 1, 1 + ( lineScroll * ( GameResources.bufferHeight - 2 ) / wrappedLines.length ), 2, ( ( lineScroll + visibleLines ) * ( GameResources.bufferHeight - 2 ) / wrappedLines.length ) - ( lineScroll * ( GameResources.bufferHeight - 2 ) / wrappedLines.length ) );
    }

    // drawing stops at the last line or when a line would no longer fit above the buffer bottom
    for ( int line = lineScroll; ( line < wrappedLines.length ) && ( baseline <= ( GameResources.bufferHeight - GameResources.fontHeight ) ); line++ )
    {
      g.setColor( 0xFFFFFF );
      // lines are centred in the width left of the scroll bar when it is shown
      g.drawString( wrappedLines[ line ], ( fits ? ( GameResources.screenWidth ) : ( GameResources.screenWidth - 4 ) ) / 2, baseline, Graphics.TOP | Graphics.HCENTER );

      baseline += space;
    }
  }

  public final void updateText()
  {
    /* save or restore on the first frame only */

    if ( GameResources.frameCounter == 1 )
    {
      if ( GameResources.screenId == 34 )
        GameResources.saveState();
      else
        if ( GameResources.screenId == 35 )
        {
          // state 35 requests the menu right after restorePhoto, so its text shows only until the
          // switch
          GameResources.restorePhoto();

          GameResources.result = 4;
        }
    }

    if ( GameResources.result >= 0 )
      return;

    switch ( GameResources.keyCode )
    {
    case Canvas.UP:

      if ( lineScroll > 0 )
        lineScroll--;
      break;

    case Canvas.DOWN:

      // scrolling stops once the last line is in view, counted with the unadjusted pitch
      int space = GameResources.fontHeight + 1;
      int visibleLines = GameResources.bufferHeight / space;

      if ( ( lineScroll + visibleLines ) < wrappedLines.length )
        lineScroll++;
      break;

    case Canvas.FIRE:

      // FIRE maps the text state to the next state, e.g. 12 and 17 go to 14, the online name box,
      // and 26 to 13, the name box for the ranking table
      switch ( GameResources.screenId )
      {
      case 5:
      case 6:
      case 9:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
        GameResources.result = 4;
        break;
      case 12:
      case 17:
        GameResources.result = 14;
        break;
      case 18:
      case 19:
        GameResources.result = 15;
        break;
      case 26:
        GameResources.result = 13;
        break;
      case 32:
        GameResources.result = 31;
        break;
      case 33:
        GameResources.result = 34;
        break;
      }
      break;

    // key 21 leaves state 12 for the list, 32 for the menu and 33 for state 35
    case 21:

      switch ( GameResources.screenId )
      {
      case 10:
      case 31:
        /* invalidate back-thread */
        requestId++;

        GameResources.result = 11;
        break;
      case 12:
        GameResources.result = 11;
        break;
      case 32:
        GameResources.result = 4;
        break;
      case 33:
        GameResources.result = 35;
        break;
      }
      break;
    }
  }

  public static final String[] wrapLines( String s, int width )
  {
    // breaks s into lines no wider than width in boldFont: each pass takes text to the next
    // newline if it fits, else to the last space that fits, else as many characters as fit; an
    // empty s returns null
    String[] text = null;

    Font f = GameResources.boldFont;

    for ( int i = 0, j, first; i < s.length(); )
    {
      // j is the end of the candidate line, the newline itself or the last character of s
      j = s.indexOf( '\n', first = i );

      if ( j < 0 )
        j = s.length() - 1;

      int w = f.stringWidth( s.substring( first, j + 1 ) );

      if ( w > width )
      {
        j = first;

        // walks forward space by space while the text up to j still fits; e.g. for ab cd ef gh
        // where only ab cd fits, it stops at the space at 8 and the lastIndexOf below steps back
        // to the space at 5, giving ab cd
        while ( ( j >= 0 ) && ( f.stringWidth( s.substring( first, j + 1 ) ) <= width ) )
          j = s.indexOf( ' ', j + 1 );

        // with no later space j becomes the last space in all of s; a value at or before first
        // means no space can break this line
        if ( j < 0 )
          j = s.lastIndexOf( ' ' );
        else
          j = s.lastIndexOf( ' ', j - 1 );

        // hard break: j grows while the first j + 2 characters fit, so at least two characters go
        // on the line
        if ( j <= first )
        {
          j = first + 1;

          while ( true )
            if ( f.stringWidth( s.substring( first, j + 1 + 1 ) ) < width )
              j++;
            else
              break;
        }
      }

      // the array grows by one slot per line, copying the earlier lines each time
      if ( text == null )
        text = new String[ 1 ];
      else
      {
        String[] tmp = text;

        text = new String[ tmp.length + 1 ];

        System.arraycopy( tmp, 0, text, 0, tmp.length );
      }

      // a newline ending the line is dropped, carriage returns become spaces and the line is
      // trimmed, so the space at a break does not show
      if ( s.charAt( j ) == '\n' )
        text[ text.length - 1 ] = s.substring( first, j );
      else
        text[ text.length - 1 ] = s.substring( first, j + 1 );

      text[ text.length - 1 ] = text[ text.length - 1 ].replace( '\r', ' ' ).trim();

      i = j + 1;
    }

    return text;
  }

  public final void initVersion()
  {
    String s = GameResources.getString( 27 );

    // the MIDlet-Version property of the application descriptor fills <num>
    s = replaceToken( s, "<num>", Application.instance.getAppProperty( "MIDlet-Version" ) );
    s = replaceToken( s, "<link>", GameResources.host );

    wrappedLines = wrapLines( s, GameResources.screenWidth - 4 );

    // the height of header frame 14 is counted when deciding to wrap narrower
    if ( wrappedLines.length * ( GameResources.fontHeight + 1 ) + GameResources.frameHeight( 14 ) > GameResources.bufferHeight )
      wrappedLines = wrapLines( s, GameResources.screenWidth - 4 - 4 );

    lineScroll = 0;

    GameResources.setSoftKeys( GameResources.okCommand, null );
  }

  public final void drawScrollingText( Graphics g )
  {
    for ( int x = 0; x < GameResources.screenWidth; x += frameWidth( 11 ) )
      for ( int y = 0; y < GameResources.bufferHeight; y += frameHeight( 11 ) )
        drawFrame( g, 11, x, y, Graphics.LEFT | Graphics.TOP );

    boolean fits = false;

    int space = GameResources.fontHeight + 1;
    int visibleLines = 0;
    int baseline = 0;
    int lastLine = 0;

    // when text and header fit together, the header is centred with the text one pixel below it
    if ( ( wrappedLines.length * ( GameResources.fontHeight + 1 ) ) + GameResources.frameHeight( 14 ) <= GameResources.bufferHeight )
    {
      fits = true;

      baseline = ( GameResources.bufferHeight - ( wrappedLines.length * ( space ) ) - GameResources.frameHeight( 14 ) + 1 ) / 2;

      drawFrame( g, 14, GameResources.screenWidth / 2, baseline, Graphics.HCENTER | Graphics.TOP );

      baseline += ( GameResources.frameHeight( 14 ) + 1 );
    }
    else
    {
      visibleLines = GameResources.bufferHeight / space;

      /* re-calculate space */

      space = GameResources.bufferHeight / visibleLines;
      baseline = ( GameResources.bufferHeight - ( ( visibleLines - 1 ) * space ) - GameResources.fontHeight ) / 2;

      /* lines taken by the header image */

      lastLine = ( GameResources.frameHeight( 14 ) + space - 1 ) / space;

      // e.g. a header 30 high at pitch 16 takes 2 lines; at lineScroll 1 it is drawn one line
      // higher and the text starts one line lower than the top
      if ( lineScroll < lastLine )
      {
        drawFrame( g, 14, ( GameResources.screenWidth - 4 ) / 2, baseline - ( lineScroll * space ) + ( lastLine * space / 2 ), Graphics.HCENTER | Graphics.VCENTER );

        baseline += space * ( lastLine - lineScroll );
      }

      g.setColor( 0xffFFFFFF );
      g.fillRect( GameResources.screenWidth - 4, 0, 4, GameResources.bufferHeight );

      g.setColor( 0x551D01 );
      // the thumb scales over the text lines plus the header lines
      g.fillRect( GameResources.screenWidth - 4 + 1, 1 + ( lineScroll * ( GameResources.bufferHeight - 2 ) / ( wrappedLines.length + lastLine ) ), 2, ( ( lineScroll + visibleLines ) * ( GameResources.bufferHeight - 2 ) / ( wrappedLines.length + lastLine ) ) - ( lineScroll * ( GameResources.bufferHeight - 2 ) / ( wrappedLines.length + lastLine ) ) );
    }

    // the first text line is lineScroll less the header lines, never below 0
    for ( int line = Math.max( 0, lineScroll - lastLine ); ( line < wrappedLines.length ) && ( baseline <= ( GameResources.bufferHeight - GameResources.fontHeight ) ); line++ )
    {
      g.setColor( 0xFFFFFF );
      g.drawString( wrappedLines[ line ], ( fits ? ( GameResources.screenWidth ) : ( GameResources.screenWidth - 4 ) ) / 2, baseline, Graphics.TOP | Graphics.HCENTER );

      baseline += space;
    }
  }

  public final void updateScrollingText()
  {
    if ( GameResources.result >= 0 )
      return;

    switch ( GameResources.keyCode )
    {
    case Canvas.UP:

      if ( lineScroll > 0 )
        lineScroll--;
      break;

    case Canvas.DOWN:

      // DOWN scrolls only when the content overflows, until the last of the text and header lines
      // is in view
      if ( ( wrappedLines.length * ( GameResources.fontHeight + 1 ) ) + GameResources.frameHeight( 14 ) > GameResources.bufferHeight )
      {
        int space = GameResources.fontHeight + 1;
        int visibleLines = GameResources.bufferHeight / space;

        /* re-calculate space */

        space = GameResources.bufferHeight / visibleLines;

        int lastLine = ( GameResources.frameHeight( 14 ) + space - 1 ) / space;

        if ( ( lineScroll + visibleLines ) < ( wrappedLines.length + lastLine ) )
          lineScroll++;
      }

      break;

    case Canvas.FIRE:
      GameResources.result = 4;
      break;
    }
  }
  /**
   * generation counter: a job keeps the value it started with and drops its result once the
   * counter has been raised by a cancel or a new job
   */
  public static int requestId;
  /**
   * bytes moved so far; download and uploadImage add to it and drawLoading shows it
   */
  public static int bytesDone;
  /**
   * size of the current transfer, 0 while unknown
   */
  public static int bytesTotal;
  /**
   * highlighted row of the ranking table, -1 for none; set by the local insert or the server reply
   */
  public static int rankIndex = -1;
  /**
   * whether each ranking row puts its score on a second line, decided by initRanking
   */
  public static boolean twoLineRanks;
  /**
   * names of the ranking table, parallel to rankScores
   */
  public static String[] rankNames;
  public static String[] rankScores;

  public final void initLoading()
  {
    bytesTotal = 0;
    bytesDone = 0;

    // wrapped 2 pixels narrower than the screen, with no re-wrap for a scroll bar
    wrappedLines = wrapLines( GameResources.getString( 30 ), GameResources.screenWidth - 2 );

    GameResources.setSoftKeys( null, GameResources.cancelCommand );
  }

  public final void initNameEntry()
  {
    /* invalidate back-thread */

    requestId++;

    // for state 31 this sets text 30 and the cancel soft key
    initTextScreen();

    /* hex-encode the name of the first ranking slot for upload */

    String readName = GameResources.loadString( 69 );

    playerName = "";

    for ( int i = 0; i < readName.length(); i++ )
    {
      // each character becomes four hex digits padded with zeros, e.g. A, code 0x41, gives 0041,
      // the form postScore decodes in its reply
      String hex = Integer.toHexString( readName.charAt( i ) );

      while ( hex.length() < 4 )
        hex = ( '0' + hex );

      playerName += hex;
    }

    /* score of the first ranking slot */

    score = GameResources.loadInt( 445 );
  }

  public final void drawLoading( Graphics g )
  {
    for ( int x = 0; x < GameResources.screenWidth; x += frameWidth( 11 ) )
      for ( int y = 0; y < GameResources.bufferHeight; y += frameHeight( 11 ) )
        drawFrame( g, 11, x, y, Graphics.LEFT | Graphics.TOP );

    // the text block starts a third of the way down the height left after the text and the bar
    int baseline = ( GameResources.bufferHeight - ( wrappedLines.length * ( GameResources.fontHeight + 1 ) ) - GameResources.fontHeight - 4 ) / 3;

    for ( int line = 0; ( line < wrappedLines.length ) && ( baseline < GameResources.bufferHeight ); line++ )
    {
      g.setColor( 0xFFFFFF );
      g.drawString( wrappedLines[ line ], GameResources.screenWidth / 2, baseline, Graphics.TOP | Graphics.HCENTER );

      baseline += ( GameResources.fontHeight + 1 );
    }

    /* progress bar */

    int subRectTop = baseline + ( ( GameResources.bufferHeight - baseline - GameResources.fontHeight - 4 ) / 2 );
    int subRectLeft = 4;
    int subRectHeight = GameResources.fontHeight + 2;
    int subRectWidth = GameResources.screenWidth - 8;
    // the filled width is proportional to bytesDone, e.g. a bar of 168 pixels at 500 of 2000 bytes
    // fills 42, and 0 while the total is unknown
    int progressX = ( bytesTotal == 0 ) ? 0 : ( ( bytesDone * subRectWidth ) / bytesTotal );

    // the same box is drawn twice under complementary clips, the part right of progressX in the
    // pale colour and the part left of it in green
    g.setClip( subRectLeft + progressX, 0, GameResources.screenWidth - subRectLeft - progressX, GameResources.bufferHeight );
    BattleScene.drawGradientBox( g, subRectLeft, subRectTop, subRectWidth, subRectHeight, 0x77FFFF );

    g.setClip( 0, 0, subRectLeft + progressX, GameResources.bufferHeight );
    BattleScene.drawGradientBox( g, subRectLeft, subRectTop, subRectWidth, subRectHeight, 0x00FF00 );

    /* bytes done out of total */

    g.setClip( 0, 0, GameResources.screenWidth, GameResources.bufferHeight );

    // the byte count is written only once a total is known
    if ( bytesTotal > 0 )
      GameResources.drawOutlinedString( g, Integer.toString( bytesDone ) + '/' + Integer.toString( bytesTotal ), GameResources.screenWidth / 2, subRectTop + 1, Graphics.HCENTER | Graphics.TOP, 0x000000, 0xFFFFFF );
  }

  public final void updateLoading()
  {
    if ( GameResources.result >= 0 )
      return;

    // key 21 cancels the job and returns to the menu
    if ( GameResources.keyCode == 21 )
    {
      /* invalidate back-thread */

      requestId++;

      GameResources.result = 4;

      return;
    }

    // the job starts once, on the first frame of the state
    if ( GameResources.frameCounter == 1 )
      new Thread( this ).start();
  }
  /**
   * TextBox shown for name entry; commandAction reads its text
   */
  public static TextBox nameBox;
  /**
   * name last entered for the ranking table, saved at offset 22; null until first needed
   */
  public static String lastName;

  public final void initRanking()
  {
    lineScroll = 0;

    if ( GameResources.screenId == 28 )
    {
      /* load the local rankings */

      int num = 0;

      // local slots are read in order up to the first with a score of 0 or less, at most 8; names
      // take 47 bytes from offset 69 and scores 4 bytes from offset 445
      while ( ( num < 8 ) && ( GameResources.loadInt( 445 + num * 4 ) > 0 ) )
        num++;

      rankNames = new String[ num ];
      rankScores = new String[ num ];

      for ( int i = 0; i < num; i++ )
      {
        rankNames[ i ] = GameResources.loadString( 69 + i * 47 );
        rankScores[ i ] = Integer.toString( GameResources.loadInt( 445 + i * 4 ) );
      }
    }

    /* check width of widest ranks text */

    int widest = 0;

    // for state 27 the arrays come from postScore
    for ( int i = 0; i < rankNames.length; i++ )
      widest = Math.max( widest, GameResources.boldFont.stringWidth( rankNames[ i ] ) + GameResources.boldFont.stringWidth( rankScores[ i ] ) );

    /* if cannot fit, two-lines */

    twoLineRanks = ( widest + 10 ) >= ( GameResources.screenWidth - ( ( ( ( GameResources.fontHeight + 2 ) * rankNames.length ) <= GameResources.bufferHeight ) ? 0 : 4 ) );

    // rows are one line plus 2 pixels, or two lines plus 3 when split; twoLineRanks is set when
    // the widest name plus score plus 10 reaches the screen width, less 4 when the rows need a
    // scroll bar
    int rawItemHeight = ( twoLineRanks ) ? ( GameResources.fontHeight * 2 ) + 3 : ( GameResources.fontHeight + 2 );

    // scrolls so the highlighted row is the last one shown when it would be below the buffer, e.g.
    // rows of 14 in 208 show 14, and rankIndex 20 gives lineScroll 7, showing rows 7 to 20
    if ( ( ( rankIndex + 1 ) * rawItemHeight ) > GameResources.bufferHeight )
      lineScroll = ( rankIndex + 1 ) - ( GameResources.bufferHeight / rawItemHeight );

    GameResources.setSoftKeys( GameResources.okCommand, null );
  }

  public final void drawRanking( Graphics g )
  {
    // row colours alternate starting from the parity of rankIndex; -1 starts with the second
    // colour
    boolean even = ( rankIndex % 2 == 0 );
    int baseline = 0;

    int itemHeight = ( twoLineRanks ) ? ( ( GameResources.fontHeight * 2 ) + 3 ) : ( GameResources.fontHeight + 2 );
    boolean scroll = false;
    int visibleItems = rankNames.length;

    if ( visibleItems * itemHeight > GameResources.bufferHeight )
    {
      scroll = true;

      visibleItems = GameResources.bufferHeight / itemHeight;
    }

    int longestRankWidth = 0;

    if ( twoLineRanks )
      for ( int i = 0; i < rankNames.length; i++ )
        longestRankWidth = Math.max( longestRankWidth, GameResources.boldFont.stringWidth( rankNames[ i ] ) - ( GameResources.screenWidth - 4 - ( scroll ? 4 : 0 ) ) + 1 );

    for ( int row = lineScroll; row < lineScroll + visibleItems; row++ )
    {
      /* alternate row colours */

      if ( even )
        g.setColor( 0x692A11 );
      else
        g.setColor( 0x551D01 );

      g.fillRect( 0, baseline, GameResources.screenWidth, itemHeight );

      if ( rankIndex == row )
        BattleScene.drawGradientBox( g, 1, baseline + 1, GameResources.screenWidth - 2 - ( scroll ? 4 : 0 ), itemHeight - 2, 0x692A11 );

      /* text in white */

      g.setColor( 0xFFFFFF );

      if ( twoLineRanks && ( GameResources.boldFont.stringWidth( rankNames[ row ] ) > GameResources.screenWidth - 4 ) )
      {
        /* slide a name that is too wide */

        int wrapWidth = GameResources.boldFont.stringWidth( rankNames[ row ] ) - ( GameResources.screenWidth - 4 - ( scroll ? 4 : 0 ) ) + 1;
        int offsetX = 0;

        // the cycle lasts longestRankWidth + 20 frames: 10 at offset 0, a slide of one pixel a
        // frame up to wrapWidth, a hold there, then back to 0; e.g. both 30 give a 50-frame cycle
        // sliding during frames 10 to 40
        if ( ( GameResources.frameCounter % ( longestRankWidth + 20 ) >= 10 ) && ( ( GameResources.frameCounter % ( longestRankWidth + 20 ) ) <= ( wrapWidth + 20 ) ) )
          offsetX = Math.min( wrapWidth, ( GameResources.frameCounter % ( longestRankWidth + 20 ) ) - 10 );

        g.setClip( 2, 0, GameResources.screenWidth - 4, GameResources.bufferHeight );
        g.drawString( rankNames[ row ], 2 - offsetX, baseline + 1, Graphics.TOP | Graphics.LEFT );
        g.setClip( 0, 0, GameResources.screenWidth, GameResources.bufferHeight );
      }
      else
        g.drawString( rankNames[ row ], 2, baseline + 1, Graphics.TOP | Graphics.LEFT );

      // in two-line mode the score goes one line lower, right-aligned left of the scroll bar
      if ( twoLineRanks )
        baseline += GameResources.fontHeight + 1;

      g.drawString( rankScores[ row ], GameResources.screenWidth - 2 - ( scroll ? 4 : 0 ), baseline + 1, Graphics.TOP | Graphics.RIGHT );

      baseline += ( GameResources.fontHeight + 2 );

      even = !even;
    }

    if ( scroll )
    {
      g.setColor( 0xffFFFFFF );
      // the scroll bar spans only the drawn rows, as baseline now holds their height
      g.fillRect( GameResources.screenWidth - 4, 0, 4, baseline );

      g.setColor( 0x551D01 );
      g.fillRect( GameResources.screenWidth - 4 + 1, 1 + ( lineScroll * ( baseline - 2 ) / rankNames.length ), 2, ( ( lineScroll + visibleItems ) * ( baseline - 2 ) / rankNames.length ) - ( lineScroll * ( baseline - 2 ) / rankNames.length ) );
    }

    /* mosaic background */

    if ( baseline < GameResources.bufferHeight )
    {
      // tiles fill the space below the rows; y starts on the tile boundary above baseline so the
      // pattern lines up with the other screens
      g.setClip( 0, baseline, GameResources.screenWidth, GameResources.bufferHeight - baseline );

      for ( int x = 0; x < GameResources.screenWidth; x += frameWidth( 11 ) )
        for ( int y = baseline - ( baseline % GameResources.frameHeight( 11 ) ); y < GameResources.bufferHeight; y += GameResources.frameHeight( 11 ) )
          drawFrame( g, 11, x, y, Graphics.LEFT | Graphics.TOP );

      // an empty table shows string 51 in the middle
      if ( rankNames.length == 0 )
      {
        g.setColor( 0xFFFFFF );
        g.drawString( GameResources.getString( 51 ), GameResources.screenWidth / 2, ( GameResources.bufferHeight - GameResources.fontHeight ) / 2, Graphics.TOP | Graphics.HCENTER );
      }
    }
  }

  public final void updateRanking()
  {
    if ( GameResources.result >= 0 )
      return;

    switch ( GameResources.keyCode )
    {
    case Canvas.UP:

      if ( lineScroll > 0 )
        lineScroll--;
      break;

    case Canvas.DOWN:

      int rawItemHeight = ( twoLineRanks ) ? ( GameResources.fontHeight * 2 ) + 3 : ( GameResources.fontHeight + 2 );

      // DOWN scrolls until the last row is in view
      if ( ( lineScroll + ( GameResources.bufferHeight / rawItemHeight ) ) < rankNames.length )
        lineScroll++;
      break;

    case Canvas.FIRE:
      // FIRE clears the highlight and goes to returnState, or to the menu when it is 0, then
      // clears returnState
      rankIndex = -1;

      GameResources.result = ( returnState == 0 ) ? 4 : returnState;

      returnState = 0;
      break;
    }
  }
  /**
   * state that follows the ranking table; commandAction sets 32 after a new top score
   */
  public static int returnState;

  public final void showNameBox()
  {
    // online name box: empty, at most 15 characters, with OK and back
    nameBox = new TextBox( GameResources.getString( 39 ), "", 15, TextField.ANY );
    nameBox.addCommand( GameResources.okCommand );
    nameBox.addCommand( GameResources.backCommand );
    nameBox.setCommandListener( this );

    // ready stays false while the TextBox is in place of the game canvas; commandAction sets it
    // again
    GameCanvas.ready = false;

    Display.getDisplay( Application.instance ).setCurrent( nameBox );
  }

  public final void showNameBoxDefault()
  {
    // the default text is loaded once: the saved name, or string 38 when none is saved
    if ( lastName == null )
    {
      lastName = GameResources.loadString( 22 );

      if ( ( lastName == null ) || ( lastName.length() <= 0 ) )
        lastName = GameResources.getString( 38 );
    }

    nameBox = new TextBox( GameResources.getString( 39 ), lastName, 15, TextField.ANY );
    nameBox.addCommand( GameResources.okCommand );
    // only OK is offered, so the ranking branch of commandAction handles just that command
    nameBox.setCommandListener( this );

    GameCanvas.ready = false;

    Display.getDisplay( Application.instance ).setCurrent( nameBox );
  }

  public void commandAction( Command c, Displayable d )
  {
    /* name entry for the online gallery */

    if ( ( GameResources.screenId == 14 ) || ( GameResources.screenId == 15 ) )
    {
      if ( c == GameResources.okCommand )
      {
        playerName = nameBox.getString().trim();

        /* accept only letters, digits and spaces */

        int i = 0;

        // counts the leading characters that are spaces, ASCII letters or digits; the name is
        // valid only if that count covers all of it
        while ( ( i < playerName.length() ) && ( ( playerName.charAt( i ) == ' ' )
          || ( ( playerName.charAt( i ) >= 'a' ) && ( playerName.charAt( i ) <= 'z' ) )
          || ( ( playerName.charAt( i ) >= 'A' ) && ( playerName.charAt( i ) <= 'Z' ) )
          || ( ( playerName.charAt( i ) >= '0' ) && ( playerName.charAt( i ) <= '9' ) ) ) )
          i++;

        // an invalid name goes to 17 or 18, whose FIRE leads back to 14 or 15 to retry
        if ( ( playerName.length() > 0 ) && ( i >= playerName.length() ) )
        {
          if ( GameResources.screenId == 14 )
          {
            // in state 14 the name becomes list entry 0 for the image request of state 16; in
            // state 15 it goes to state 8, which checks it before the upload
            listItems[ 0 ] = playerName;
            GameResources.result = 16;
          }
          else
            /* upload an image */
            GameResources.result = 8;
        }
        else
          if ( GameResources.screenId == 14 )
            GameResources.result = 17;
          else
            GameResources.result = 18;
      }
      else
        if ( GameResources.screenId == 14 )
          GameResources.result = 12;
        else
          GameResources.result = 4;

      // switchScene is called after result is set, then the game canvas is shown again
      Application.gameCanvas.switchScene();

      GameCanvas.ready = true;

      /* restore default canvas */

      Display.getDisplay( Application.instance ).setCurrent( Application.gameCanvas );
    }
    else
      /* name entry for the local rankings */
      if ( c == GameResources.okCommand )
      {
        String currentName = nameBox.getString().replace( '\n', ' ' ).trim();

        // an empty name is ignored and the box stays open
        if ( currentName.length() <= 0 )
          return;

        // a changed name is saved at offset 22 as the next default
        if ( currentName.compareTo( lastName ) != 0 )
        {
          /* remember the entered name */

          lastName = currentName;
          GameResources.saveString( lastName, 22 );
        }

        // rankIndex marks the new row for drawRanking; insertRankEntry looks the slot up again for
        // the same score and does nothing when the score does not place
        rankIndex = findRankSlot();

        insertRankEntry();

        /* persist rankings */

        GameResources.saveRecord();

        GameResources.result = 28;
        // a new top score leads after the table to state 32, whose FIRE goes to state 31 and its
        // postScore job; otherwise the table returns to the menu
        returnState = ( rankIndex == 0 ) ? 32 : 0;

        Application.gameCanvas.switchScene();

        GameCanvas.ready = true;

        /* restore default canvas */

        Display.getDisplay( Application.instance ).setCurrent( Application.gameCanvas );
      }
  }

  /**
   * returns the first slot, 0 to 7, whose stored score is below BattleScene.score, or -1; ties
   * keep the older entry above, e.g. stored 500, 300, 0 and a score of 300 give 2
   */
  public static final int findRankSlot()
  {
    /* locate rankings slot */

    int score = BattleScene.score;

    int i = 0;

    while ( ( i < 8 ) && ( GameResources.loadInt( 445 + i * 4 ) >= score ) )
      i++;

    if ( i >= 8 )
      return -1;

    return i;
  }

  public static final void insertRankEntry()
  {
    /* find appropriate slot in table */

    int num = findRankSlot();

    if ( num < 0 )
      return;

    int score = BattleScene.score;

    /* shift the lower names and scores down by one slot */

    for ( int i = 328; i >= num * 47; i-- )
      GameResources.saveData[ 116 + i ] = GameResources.saveData[ 69 + i ];

    // copying runs backwards so no byte is overwritten before it is moved; 27 is the last score
    // byte of slot 6 and 328 the last name byte of slot 6, so slot 7 is overwritten and drops out
    for ( int i = 27; i >= ( num * 4 ); i-- )
      GameResources.saveData[ 449 + i ] = GameResources.saveData[ 445 + i ];

    /* store name and score in appropriate slots */

    GameResources.saveString( lastName, 69 + num * 47 );
    GameResources.saveInt( score, 445 + num * 4 );
  }

  /**
   * called on the thread updateLoading starts; the job is picked from screenId as it is when run
   * executes
   */
  public void run()
  {
    // each job reads screenId as it was when the thread started
    if ( GameResources.screenId == 31 )
      postScore();

    if ( GameResources.screenId == 10 )
      fetchGalleryList();

    if ( GameResources.screenId == 8 )
      checkName();

    if ( GameResources.screenId == 7 )
      uploadImage();

    if ( GameResources.screenId == 16 )
      fetchImage();
  }
  /**
   * port part, a colon and the reply's digits or empty, taken from checkName's OK reply and put
   * after the host name by uploadImage
   */
  public static String hostSuffix;

  public static final byte[] download( String query, int bgId )
  {
    HttpConnection c = null;
    InputStream is = null;
    byte[] b;

    try
    {
      // stays -1 unless a connection reports its length
      int contentLength = -1;

      while ( true )
      {
        try
        {
          // at most two attempts per call; the third pass ends the loop and connectCount is zeroed
          // after it
          if ( ++connectCount > 2 )
          {
            System.out.println( "Connect Count:" + connectCount );
            break;
          }

          // a retry first closes the connection of the attempt before
          try
          {
            c.close();
          }
          catch ( Exception ex )
          {
          }

          // openConnection returns null on failure, and the next call then throws, which the catch
          // counts as a failed attempt that switches the gateway mode
          c = openConnection( "/net/" + query, GameResources.host, Connector.READ, true );

          System.out.println( "connect is ok" );

          c.setRequestMethod( HttpConnection.GET );

          /* no additional modifications on the content */
          c.setRequestProperty( "Cache-Control", "no-transform" );

          contentLength = ( int ) c.getLength();

          // an unknown length also switches the gateway mode for the next attempt
          if ( contentLength < 0 )
            useCmwap = !useCmwap;

          System.out.println( "c.size:" + contentLength );
        }
        catch ( Exception ex )
        {
          /* connection failed, use other type of gateway */
          useCmwap = !useCmwap;
        }

        // the loop ends early once a connection gives a length or the request has been cancelled
        if ( c != null )
        {
          /* only if there is a correct file size, break out */
          if ( ( contentLength >= 0 ) || ( bgId != requestId ) )
            break;
        }
      }

      connectCount = 0;

      // a current request with no content returns null; a cancelled one carries on and its read
      // loop ends at once
      if ( ( contentLength <= 0 ) && ( bgId == requestId ) )
      {
        try
        {
          c.close();
        }
        catch ( Exception ex )
        {
        }

        return null;
      }

      // bytesDone is added to here, not reset; initLoading zeroes both counters
      bytesTotal = contentLength;

      is = c.openInputStream();

      byte[] ba = new byte[ 1024 ];

      ByteArrayOutputStream output = new ByteArrayOutputStream();

      int bytesRead = 1;

      // reads 1 KB at a time until end of stream or a change of requestId, yielding after each
      // read
      while ( ( bytesRead > 0 ) && ( bgId == requestId ) )
      {
        bytesRead = is.read( ba );

        if ( ( bytesRead > 0 ) && ( bgId == requestId ) )
        {
          bytesDone += bytesRead;
          output.write( ba, 0, bytesRead );
        }

        Thread.yield();
      }

      b = output.toByteArray();
    }
    catch ( Exception ex )
    {
      b = null;
    }

    try
    {
      is.close();
    }
    catch ( Exception ex )
    {
    }

    try
    {
      c.close();
    }
    catch ( Exception ex )
    {
    }

    // a transfer that ended short of the announced length, including a cancelled one, returns null
    if ( bytesDone < bytesTotal )
      b = null;

    return b;
  }

  public static final HttpConnection openConnection( String url, String host, int openMode, boolean timeouts )
  {
    System.out.println( "Conn:" + host + " URL:" + url );

    HttpConnection conn = null;

    try
    {
      // in gateway mode the URL goes to GameResources.gateway and the X-Online-Host header names
      // the real host; otherwise the host is contacted directly; any exception leaves the result
      // null
      if ( useCmwap )
      {
        System.out.println( "Connect By cmwap go" );

        /* through the cmwap gateway proxy, which forwards to the host named in the header */

        conn = ( HttpConnection ) Connector.open( "http://" + GameResources.gateway + url, openMode, timeouts );
        conn.setRequestProperty( "X-Online-Host", host );
      }
      else
      {
        System.out.println( "connect by Cmnet go" );
        conn = ( HttpConnection ) Connector.open( "http://" + host + url, openMode, timeouts );
      }
    }
    catch ( Exception ex )
    {
    }

    return conn;
  }

  public static final void fetchImage()
  {
    int bgRequest = requestId;

    /* prepare image request url */

    String url = listItems[ listIndex ].toLowerCase();
    // spaces become %20 after lowercasing, e.g. My Cat is requested as get.asp?n=my%20cat with the
    // screen size appended
    int index = url.indexOf( ' ' );

    while ( index >= 0 )
    {
      url = url.substring( 0, index ) + "%20" + url.substring( index + 1 );
      index = url.indexOf( ' ' );
    }

    byte[] b = download( "get.asp?n=" + url + "&w=" + screenWidth + "&h=" + screenHeight, bgRequest );

    // a cancelled job ends here without touching result; the other jobs check the same way
    if ( bgRequest != requestId )
      return;

    if ( b != null )
    {
      // a three-byte NOK reply requests state 21; other data goes to loadPhoto and no state is
      // requested here
      if ( ( b.length == 3 ) && ( b[ 0 ] == 'N' ) && ( b[ 1 ] == 'O' ) && ( b[ 2 ] == 'K' ) )
      {
        GameResources.result = 21;

        return;
      }

      /* build local image with the PNG data */

      GameResources.loadPhoto( b );

      return;
    }

    // a failed download requests state 20
    GameResources.result = 20;
  }

  public static final void postScore()
  {
    int bgRequest = requestId;

    String jarUrl = Application.instance.getAppProperty( "MIDlet-Jar-URL" );
    String buffer = "";

    // every character of the MIDlet-Jar-URL property becomes % and its hex code, e.g. a colon
    // becomes %3a
    if ( jarUrl != null )
      for ( int i = 0; i < jarUrl.length(); i++ )
        buffer += "%" + Integer.toHexString( jarUrl.charAt( i ) );

    /* prepare score request url */

    StringBuffer url = new StringBuffer();

    // the query is post.asp? followed by UID only when positive, name only when non-empty, the
    // score, and url only when the property was present
    url.append( "post.asp?" );

    if ( userId > 0 )
      url.append( "UID=" + userId + "&" );

    if ( playerName.length() != 0 )
      url.append( "name=" + playerName + "&" );

    url.append( "score=" + score );

    if ( buffer.length() != 0 )
      url.append( "&url=" + buffer );

    byte[] b = download( url.toString(), bgRequest );

    if ( bgRequest != requestId )
      return;

    if ( b != null )
    {
      try
      {
        /* parse */

        String s = new String( b );

        // the reply is lines ended by carriage returns: the user id, the rank, then one line per
        // entry of score, a space and the hex name; e.g. 12\r3\r500 0041\r gives userId 12,
        // rankIndex 3 and one entry A scoring 500
        int index = s.indexOf( '\r' );

        int previousId = userId;

        userId = Integer.parseInt( s.substring( 0, index ) );

        /* deposit id */

        if ( userId != previousId )
        {
          // a new id is saved at offset 18 and persisted
          GameResources.saveInt( userId, 18 );
          GameResources.saveRecord();
        }

        int index2 = s.indexOf( '\r', ++index );

        /* deposit rank */

        rankIndex = Integer.parseInt( s.substring( index, index2 ) );

        /* count lines */

        int lineCount = 0;

        // counts the carriage returns after the rank line, one per entry
        index = index2;

        while ( index > 0 )
        {
          index = s.indexOf( '\r', index + 1 );

          if ( index > 0 )
            lineCount++;
        }

        rankNames = new String[ lineCount ];
        rankScores = new String[ lineCount ];

        /* deposit rankings */

        for ( int i = 0; ( index2 > 0 ) && ( index2 < s.length() - 1 ); )
        {
          // each entry runs from after the previous line end to the next space for the score, then
          // to the next carriage return for the name; the loop stops when no line end is left or
          // it is the last character
          index = index2 + 1;

          index2 = s.indexOf( ' ', index );

          rankScores[ i ] = s.substring( index, index2 );

          index = index2 + 1;

          index2 = s.indexOf( '\r', index );

          /* decode hexadecimal names */

          rankNames[ i ] = "";

          // four hex digits make one character, the reverse of initNameEntry's encoding; trailing
          // digits short of four are ignored
          for ( int j = index; ( j + 3 ) < index2; j += 4 )
            rankNames[ i ] += ( char ) Integer.parseInt( s.substring( j, j + 4 ), 16 );

          i++;
        }

        // state 27 shows the server table with rankIndex highlighted
        if ( bgRequest == requestId )
          GameResources.result = 27;
      }
      catch ( Exception ex )
      {
        /* malformed reply */

        if ( bgRequest == requestId )
        {
          // a parse error, e.g. a missing line end, requests state 20 when the request is still
          // current
          GameResources.result = 20;

          return;
        }
      }
    }
    else
      GameResources.result = 20;
  }

  public static final void fetchGalleryList()
  {
    int bgRequest = requestId;

    byte[] b = download( "getGallery.asp", bgRequest );

    if ( bgRequest != requestId )
      return;

    if ( b != null )
    {
      try
      {
        String s = "";

        // each byte becomes one char directly, with no charset decoding
        for ( int i = 0; i < b.length; i++ )
          s += ( char ) ( b[ i ] );

        // the reply is a count line followed by one name per line, each ended by a carriage
        // return; e.g. 2\rcat\rdog\r gives listItems of length 3 with cat and dog at 1 and 2
        int index = s.indexOf( '\r' );
        int lineCount = Integer.parseInt( s.substring( 0, index ) );

        /* the first entry is reserved for the local item */

        listItems = new String[ lineCount + 1 ];

        for ( int i = 0; i < lineCount; i++ )
        {
          int index2 = s.indexOf( '\r', index + 1 );

          listItems[ i + 1 ] = s.substring( index + 1, index2 );

          index = index2;
        }

        // state 11 then shows the list
        if ( bgRequest == requestId )
          GameResources.result = 11;

        return;
      }
      catch ( Exception ex )
      {
        /* malformed reply */

        if ( bgRequest == requestId )
        {
          GameResources.result = 20;

          return;
        }
      }
    }
    else
      GameResources.result = 20;
  }

  public static final void uploadImage()
  {
    int bgRequest = requestId;

    RecordStore rs = null;
    byte[] b = null;

    try
    {
      // reads the record with id getNextRecordID() - 1 of the kbImage store; if the store or
      // record cannot be read, the image file named by frameInfo[13][0] is read from the resources
      // instead
      rs = RecordStore.openRecordStore( "kbImage", false );

      b = rs.getRecord( rs.getNextRecordID() - 1 );
    }
    catch ( Throwable th )
    {
      b = GameResources.readResource( GameResources.frameInfo[ 13 ][ 0 ] + ".png" );
    }

    try
    {
      // closing is tried even when the store failed to open, and its exception is ignored
      rs.closeRecordStore();
    }
    catch ( Exception ex )
    {
    }

    /* prepare image upload url */

    String url = playerName.toLowerCase();

    int index = url.indexOf( ' ' );

    while ( index >= 0 )
    {
      url = url.substring( 0, index ) + "%20" + url.substring( index + 1 );
      index = url.indexOf( ' ' );
    }

    // bytesTotal is the whole image size, so drawLoading shows upload progress
    bytesTotal = b.length;

    boolean success = false;

    HttpConnection conn = null;
    OutputStream dataOut = null;

    try
    {
      String url2 = "http://";
      // hostSuffix goes between the host name and any path, e.g. a host of h/p with suffix :8080
      // becomes h:8080/p after the scheme
      int index2 = GameResources.host.indexOf( '/' );

      if ( index2 < 0 )
        url2 += GameResources.host + hostSuffix;
      else
        url2 += GameResources.host.substring( 0, index2 ) + hostSuffix + GameResources.host.substring( index2 );

      // opened directly with Connector.open, not through openConnection, so useCmwap does not
      // apply to uploads; the name and byte count go in the query
      conn = ( HttpConnection ) Connector.open( url2 + "/net/put.asp?n=" + url + "&s=" + b.length, Connector.READ_WRITE, true );
      conn.setRequestProperty( "Content-Type", "application/octet-stream" );
      dataOut = conn.openOutputStream();

      bytesDone = 0;

      int chunkSize = 1024;

      // writes chunks of 1024 bytes, yielding after each, and stops early when requestId changes
      while ( bytesDone < bytesTotal )

        if ( requestId != bgRequest )
          break;
        else
        {
          int bytesLeft = bytesTotal - bytesDone;
          int chunk = Math.min( chunkSize, bytesLeft );

          dataOut.write( b, bytesDone, chunk );

          bytesDone += chunk;

          Thread.yield();
        }
    }
    catch ( Exception ex )
    {
    }

    try
    {
      dataOut.close();
    }
    catch ( Exception ex )
    {
    }

    try
    {
      int responseCode = conn.getResponseCode();

      // success needs every byte sent and an HTTP 200 response
      success = ( bytesDone >= bytesTotal ) && ( responseCode == HttpConnection.HTTP_OK );
    }
    catch ( Exception ex )
    {
      success = false;
    }

    if ( success )
    {
      /* wait up to 20 seconds for the server's reply */

      byte[] responseBytes = new byte[ 10 ];
      int bytesRead = 0;
      long timeout = System.currentTimeMillis();
      InputStream ins = null;

      try
      {
        ins = conn.openInputStream();

        // then waits up to 20 seconds for the first bytes of the reply, retrying reads that return
        // nothing; only a reply starting with OK counts
        while ( ( bytesRead <= 0 ) && ( requestId == bgRequest ) && ( ( timeout + 20000 ) > System.currentTimeMillis() ) )
        {
          bytesRead = ins.read( responseBytes );

          Thread.yield();
        }

        success = ( bytesRead >= 2 ) && ( responseBytes[ 0 ] == 'O' ) && ( responseBytes[ 1 ] == 'K' );
      }
      catch ( Exception ex )
      {
        success = false;
      }

      try
      {
        ins.close();
      }
      catch ( Exception ex )
      {
      }
    }

    try
    {
      conn.close();
    }
    catch ( Exception ex )
    {
    }

    // a current request goes to state 9 on success and to state 20 otherwise
    if ( bgRequest == requestId )
      if ( success )
        GameResources.result = 9;
      else
        GameResources.result = 20;
  }
  /* number of connections tried, for determining gateway */
  public static int connectCount = 0;
  /* whether to connect through the cmwap gateway */
  public static boolean useCmwap = true;

  public static final void checkName()
  {
    int bgRequest = requestId;

    /* prepare name check url */

    String url = playerName.toLowerCase();
    int index = url.indexOf( ' ' );

    while ( index >= 0 )
    {
      url = url.substring( 0, index ) + "%20" + url.substring( index + 1 );
      index = url.indexOf( ' ' );
    }

    byte[] b = download( "checkName.asp?n=" + url, bgRequest );

    if ( bgRequest != requestId )
      return;

    int nextGameState = 20;

    if ( b != null )
    {
      // NOK requests state 19; OK requests state 7, the upload, with any bytes after OK as the
      // port, e.g. OK8080 sets hostSuffix to :8080 and a bare OK empties it; anything else, or no
      // reply, requests state 20
      if ( ( b.length == 3 ) && ( b[ 0 ] == 'N' ) && ( b[ 1 ] == 'O' ) && ( b[ 2 ] == 'K' ) )
        nextGameState = 19;
      else
        if ( ( b.length >= 2 ) && ( b[ 0 ] == 'O' ) && ( b[ 1 ] == 'K' ) )
        {
          /* the rest of the reply is the port for the upload */

          if ( b.length > 2 )
          {
            hostSuffix = ":";

            for ( int i = 2; i < b.length; i++ )
              hostSuffix += ( char ) ( b[ i ] );
          }
          else
            hostSuffix = "";

          nextGameState = 7;
        }
    }

    // the chosen state is written after the single requestId check above, whatever the reply
    GameResources.result = nextGameState;
  }
}
