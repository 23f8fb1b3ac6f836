/**
 * The playfield lives in board as a row-major grid, index = column + columns*row. Most scans start
 * at index columns, so row 0 sits above the rows they cover.
 */
public final class GameBoard implements GameListener {

    public static byte mode;
    public static byte level;
    public static byte difficulty2;
    public static byte phase = 0x00;
    public static byte cursorRow;		   
    public static byte cursorCol;		   

    public static short elapsedTicks = 0;
    public static short hintFrame;
    public static boolean forced = false;	 
    public static boolean dropping = false;
    public static boolean alternate = false;
    public static byte chainCount = 0;
    public static byte lastDrop = 0;             
    public static boolean clearing = false;
    public static boolean dirty = false;

    public boolean free;					   
    public static boolean mirrorFlag;
    public static boolean linked;
    public static boolean spawnReady;		   

    /**
     * Holds 72 cells, so columns*(rowCount+1) must not exceed 72; with 6 columns and rowCount 11
     * the last index is 71.
     */
    private Tile board[] = new Tile[72];
    /**
     * Copy of the 2x2 block at hintFrame, in the order top-left, top-right, bottom-left,
     * bottom-right.
     */
    private Tile pieceCells[] = new Tile[4];

    public boolean allowMirror;

    public static boolean forceSpawn = false;
    public static boolean animating2 = false;
    public static short rowCount;
    public static short columns;
    /**
     * Counts calls that found a cross, in steps of 10, and drops back to 0 on a call with no
     * cross; it paces the cross animation in clearSpecialMatches.
     */
    private static short animX = 0;

    /**
     * Marks every 2x2 block whose four tiles share a colour (type % 9) for clearing. Type 1 stands
     * in for any colour, type 0 is empty and type 2 never matches. Returns true if any block was
     * marked.
     */
    private boolean clearMatches() { 				
        boolean matched = false;
        short num;
        // i walks the bottom row from right to left and stops before column 0, because each block
        // also uses the column to its left. With 6 columns and rowCount 11 that is 71 down to 67.
        for (short i = (short) (columns*(1+rowCount)-1); i >= (short) (columns*(1+rowCount) - columns + 1); i--) {
            // j is the lower-right cell of a block and climbs the column of i to row 2, so
            // j-columns-1 never falls below row 1.
            for (short j = i; j >= (short) ((i % columns) + columns*2); j -= columns) {
                num = 0;
                // While the bottom cell of this column is empty, every j in it is skipped.
                if(board[i].type == 0) continue;
                if(board[j].type == 0) continue;
                // num is the colour of the first tile in the block that is neither type 1 nor
                // empty, tried in the order j, j-1, j-columns, j-columns-1.
                if (board[j].type != 1) {
                    num = (short) (board[j].type % 9);
                } else {
                    if (board[j-1].type != 1 && board[j-1].type != 0) {
                        num = (short) (board[j-1].type % 9);
                    } else {
                        if (board[j-columns].type != 1 && board[j-columns].type != 0) {
                            num = (short) (board[j-columns].type % 9);
                        } else {
                            if (board[j-columns-1].type != 1 && board[j-columns-1].type != 0) {
                                num = (short) (board[j-columns-1].type % 9);
                            } else {
                                // All four cells are type 1. They have no colour to compare, so
                                // the block is marked here as soon as none is empty.
                                if(!(board[j-1].type == 0 || board[j-columns].type == 0 || board[j-columns-1].type == 0 || board[j].type == 0))
                                {

                                    // Types 12 to 20 get state 5 and all other types get state 3.
                                    // The same rule is used wherever a cell is marked for
                                    // clearing.
                                    if((board[j].type >= 12 && board[j].type <= 20)) board[j].state = 5;							
                                    else board[j].state = 3;


                                    if((board[j-1].type >= 12 && board[j-1].type <= 20)) board[j-1].state = 5;							
                                    else board[j-1].state = 3;

                                    if((board[j-columns].type >= 12 && board[j-columns].type <= 20)) board[j-columns].state = 5;							
                                    else board[j-columns].state = 3;

                                    if((board[j-columns-1].type >= 12 && board[j-columns-1].type <= 20)) board[j-columns-1].state = 5;							
                                    else board[j-columns-1].state = 3;
                                    matched = true;

                                    // break the links to neighbouring tiles
                                    if (board[j].link != 0) switch (board[j].link) {
                                        case 1:
                                            board[j+1].link = 0;
                                            // Link 1 points right, 2 left, 3 up and 4 down. The
                                            // partner is unlinked and reduced to its base type 3
                                            // to 11, or to 21 to 29 if it was 48 to 56. Example:
                                            // 50 gives ((47 % 9) + 3) + 18 = 23.
                                            if(board[j+1].type >= 48 && board[j+1].type <= 56) board[j+1].type = (byte) (((board[j+1].type-3) % 9)+3+18);
                                            else board[j+1].type = (byte) (((board[j+1].type-3) % 9)+3);
                                            break;
                                        case 4:
                                            board[j+columns].link = 0;
                                            if(board[j+columns].type >= 48 && board[j+columns].type <= 56) board[j+columns].type = (byte) (((board[j+columns].type-3) % 9)+3+18);
                                            else board[j+columns].type = (byte) (((board[j+columns].type-3) % 9)+3);
                                            break;
                                        default:
                                    }
                                    if (board[j-1].link != 0) switch (board[j-1].link) {
                                        case 2:
                                            board[j-2].link = 0;
                                            if(board[j-2].type >= 48 && board[j-2].type <= 56) board[j-2].type = (byte) (((board[j-2].type-3) % 9)+3+18);
                                            else board[j-2].type = (byte) (((board[j-2].type-3) % 9)+3);
                                            break;
                                        case 4:
                                            board[j-1+columns].link = 0;
                                            if(board[j-1+columns].type >= 48 && board[j-1+columns].type <= 56) board[j-1+columns].type = (byte) (((board[j-1+columns].type-3) % 9)+3+18);
                                            else board[j-1+columns].type = (byte) (((board[j-1+columns].type-3) % 9)+3);
                                            break;
                                        default:
                                    }
                                    if (board[j-columns].link != 0) switch (board[j-columns].link) {
                                        case 1:
                                            board[j-columns+1].link = 0;
                                            if(board[j-columns+1].type >= 48 && board[j-columns+1].type <= 56) board[j-columns+1].type = (byte) (((board[j-columns+1].type-3) % 9)+3+18);
                                            else board[j-columns+1].type = (byte) (((board[j-columns+1].type-3) % 9)+3);                                        
                                            break;
                                        case 3:
                                            board[j-2*columns].link = 0;
                                            if(board[j-2*columns].type >= 48 && board[j-2*columns].type <= 56) board[j-2*columns].type = (byte) (((board[j-2*columns].type-3) % 9)+3+18);
                                            else board[j-2*columns].type = (byte) (((board[j-2*columns].type-3) % 9)+3);
                                            break;
                                        default:
                                    }
                                    if (board[j-columns-1].link != 0) switch (board[j-columns-1].link) {
                                        case 2:
                                            board[j-columns-2].link = 0;
                                            if(board[j-columns-2].type >= 48 && board[j-columns-2].type <= 56) board[j-columns-2].type = (byte) (((board[j-columns-2].type-3) % 9)+3+18);
                                            else board[j-columns-2].type = (byte) (((board[j-columns-2].type-3) % 9)+3);
                                            break;
                                        case 3:
                                            board[j-2*columns-1].link = 0;
                                            if(board[j-2*columns-1].type >= 48 && board[j-2*columns-1].type <= 56) board[j-2*columns-1].type = (byte) (((board[j-2*columns-1].type-3) % 9)+3+18);
                                            else board[j-2*columns-1].type = (byte) (((board[j-2*columns-1].type-3) % 9)+3);                                        
                                            break;
                                        default:
                                    }
                                }
                            }
                        }
                    }
                }
                // The coloured case needs all four cells to have colour num or be type 1. Types 0
                // and 2 always fail.
                if (((board[j].type % 9) == num || board[j].type == 1) && board[j].type != 2 && board[j].type != 0) {
                    if (((board[j-1].type % 9) == num || board[j-1].type == 1) && board[j-1].type != 2 && board[j-1].type != 0) {
                        if (((board[j-columns].type % 9) == num || board[j-columns].type == 1) && board[j-columns].type != 2 && board[j-columns].type != 0) {
                            if (((board[j-columns-1].type % 9) == num || board[j-columns-1].type == 1) && board[j-columns-1].type != 2 && board[j-columns-1].type != 0) {
                                if((board[j].type >= 12 && board[j].type <= 20)) board[j].state = 5;							
                                else board[j].state = 3;

                                if((board[j-1].type >= 12 && board[j-1].type <= 20)) board[j-1].state = 5;							
                                else board[j-1].state = 3;

                                if((board[j-columns].type >= 12 && board[j-columns].type <= 20)) board[j-columns].state = 5;							
                                else board[j-columns].state = 3;

                                if((board[j-columns-1].type >= 12 && board[j-columns-1].type <= 20)) board[j-columns-1].state = 5;							
                                else board[j-columns-1].state = 3;

                                matched = true;
                                // a timed special tile with time left was part of the match
                                if(((board[j].type >= 30 && board[j].type <= 38) && board[j].timer > 0) || ((board[j-1].type >= 30 && board[j-1].type <= 38) && board[j-1].timer > 0) || ((board[j-columns].type >= 30 && board[j-columns].type <= 38) && board[j-columns].timer > 0) || ((board[j-columns-1].type >= 30 && board[j-columns-1].type <= 38) && board[j-columns-1].timer > 0)) {
                                    animating2 = true;
                                }
                                // Here the partner always goes back to base 3 to 11, whatever its
                                // range. Example: 40 gives (37 % 9) + 3 = 4.
                                if (board[j].link != 0) switch (board[j].link) {
                                    case 1:
                                        board[j+1].link = 0;
                                        board[j+1].type = (byte) (((board[j+1].type-3) % 9)+3);
                                        break;
                                    case 4:
                                        board[j+columns].link = 0;
                                        board[j+columns].type = (byte) (((board[j+columns].type-3) % 9)+3);
                                        break;
                                    default:
                                }
                                if (board[j-1].link != 0) switch (board[j-1].link) {
                                    case 2:
                                        board[j-2].link = 0;
                                        board[j-2].type = (byte) (((board[j-2].type-3) % 9)+3);
                                        break;
                                    case 4:
                                        board[j-1+columns].link = 0;
                                        board[j-1+columns].type = (byte) (((board[j-1+columns].type-3) % 9)+3);
                                        break;
                                    default:
                                }
                                if (board[j-columns].link != 0) switch (board[j-columns].link) {
                                    case 1:
                                        board[j-columns+1].link = 0;
                                        board[j-columns+1].type = (byte) (((board[j-columns+1].type-3) % 9)+3);
                                        break;
                                    case 3:
                                        board[j-2*columns].link = 0;
                                        board[j-2*columns].type = (byte) (((board[j-2*columns].type-3) % 9)+3);
                                        break;
                                    default:
                                }
                                if (board[j-columns-1].link != 0) switch (board[j-columns-1].link) {
                                    case 2:
                                        board[j-columns-2].link = 0;
                                        board[j-columns-2].type = (byte) (((board[j-columns-2].type-3) % 9)+3);
                                        break;
                                    case 3:
                                        board[j-2*columns-1].link = 0;
                                        board[j-2*columns-1].type = (byte) (((board[j-2*columns-1].type-3) % 9)+3);
                                        break;
                                    default:                                
                                }

                            }
                        }
                    }
                }		 
            }
        }	

        // In mode 2, the first clear in phase 0 is reported as message 4 with payload {0, 1 if
        // forced else 0}.
        if(mode == 2 && matched == true && phase == 0){
            int isBonus = 0;
            if(forced) isBonus = 1;
            byte[] bonusmsg = {0, (byte)isBonus};					
            Multiplayer.getInstance().send((byte) 4, bonusmsg);
        }
        return matched;
    }

    /**
     * Finds plus shapes of one colour and collapses each into one tile of type g+9. Colour g may
     * appear as type g or g+18.
     */
    private boolean clearSpecialMatches() {
        boolean matched = false;
        // Stops above row 3, because the cross reaches up to i-2*columns.
        for (short i = (short) (columns*(1+rowCount)-2); i > columns*3; i--) {
            // The first and last columns are skipped, because the arms need i-1 and i+1.
            if(board[i].type != 0) if(!(i % columns == 0 || i %columns == columns-1)) {
                if(!(board[i].type < 3 || board[i].type > 11) || !(board[i].type < 21 || board[i].type > 29)) {
                    // g is the base type 3 to 11. Example: 23 gives ((20 % 9) + 3) = 5.
                    short g = (short) (((board[i].type-3) % 9)+3);

                    // State 12 marks a cross centre. A new cross is not started where a centre is
                    // already marked at i or next to the planned centre i-columns. The column
                    // tests keep these lookups from reaching across the right edge.
                    if(board[i].state != 12) {
                        if(i >= columns*(rowCount+1)-columns || board[i+columns].state != 12){
                            if(i % columns > columns-4 || board[i+2-columns].state != 12) {
                                if(i % columns > columns-3 || board[i+1-columns].state != 12){
                                    if(!(board[i+1].state == 12)){
                                        if(!(board[i-1].state == 12)){
                                            // The centre is i-columns. Its arms are left, right,
                                            // below (i) and above (i-2*columns).
                                            if(!(board[i-1-columns].type == 0 || board[i+1-columns].type == 0  || board[i-2*columns].type == 0)){
                                                if((board[i-1-columns].type == g || board[i-1-columns].type == g+18) && (board[i+1-columns].type == g || board[i+1-columns].type == g+18) && (board[i-2*columns].type == g || board[i-2*columns].type == g+18)){
                                                    // State 12 marks the centre and state 14 the four
                                                    // arms.
                                                    board[i-columns].state = 12;
                                                    board[i-1-columns].state = 14;
                                                    board[i+1-columns].state = 14;
                                                    board[i].state = 14;
                                                    board[i-2*columns].state = 14;

                                                    // On the first two calls in a row that find a cross,
                                                    // animX is 0 and then 10, and the arms move 8 px
                                                    // toward the centre each time. On the third call
                                                    // animX is 20, or forceSpawn is set, and the cross
                                                    // collapses.
                                                    if(!(animX > 10 || forceSpawn)) {
                                                        board[i-1-columns].offsetX += 8;
                                                        board[i+1-columns].offsetX -= 8;
                                                        board[i].offsetY -= 8;
                                                        board[i-2*columns].offsetY += 8;
                                                        matched = true;
                                                    } else { 
                                                        // The centre becomes g+9, which is in the range 12
                                                        // to 20. Arms outside 12 to 20 are emptied.
                                                        board[i-columns].type = (byte) (g + 9);
                                                        if(!(board[i-1-columns].type < 12 || board[i-1-columns].type > 20)) {} else board[i-1-columns].type = 0;
                                                        if(!(board[i+1-columns].type < 12 || board[i+1-columns].type > 20)) {} else board[i+1-columns].type = 0; 	
                                                        if(!(board[i].type < 12 || board[i].type > 20)) {} else board[i].type = 0; 	
                                                        if(!(board[i-2*columns].type < 12 || board[i-2*columns].type > 20)) {}  else board[i-2*columns].type = 0;						 
                                                        setTilePosition(i-1-columns, 0, board);														 						
                                                        setTilePosition(i+1-columns, 0, board);
                                                        setTilePosition(i, 0, board);
                                                        setTilePosition(i-2*columns, 0, board);
                                                        setTilePosition(i-columns, 0, board);
                                                        clearMarks(true);
                                                        matched = true;
                                                    }
                                                }		

                                            }          
                                        }
                                    }                                                    
                                }
                            }
                        }
                    }
                }
            } 	
        }		
        // This runs after the scan, so the test at line 235 sees the count from earlier calls.
        animX += 10;		 
        if (matched == false) animX = 0;	
        if(mode == 2 && matched == true && phase == 0){
            int isBonus = 0;
            if(forced) isBonus = 1;
            byte[] bonusmsg = {0, (byte)isBonus};					
            Multiplayer.getInstance().send((byte) 4, bonusmsg);
        }
        return matched;
    }

    private boolean checkLanded() {
        // The piece counts as landed when any cell of the 2x2 at the cursor is type 21 to 29 or 48
        // to 56. cursorCol is the left column and cursorRow the top row.
        if((board[cursorCol+columns*cursorRow].type >= 21 && board[cursorCol+columns*cursorRow].type <= 29)
        	|| (board[cursorCol+columns*cursorRow+1].type >= 21 && board[cursorCol+columns*cursorRow+1].type <= 29)
        	|| (board[cursorCol+columns*(cursorRow+1)].type >= 21 && board[cursorCol+columns*(cursorRow+1)].type <= 29)
        	|| (board[cursorCol+columns*(cursorRow+1)+1].type >= 21 && board[cursorCol+columns*(cursorRow+1)+1].type <= 29)
        	|| (board[cursorCol+columns*cursorRow].type >= 48 && board[cursorCol+columns*cursorRow].type <= 56)
        	|| (board[cursorCol+columns*cursorRow+1].type >= 48 && board[cursorCol+columns*cursorRow+1].type <= 56)
        	|| (board[cursorCol+columns*(cursorRow+1)].type >= 48 && board[cursorCol+columns*(cursorRow+1)].type <= 56)
        	|| (board[cursorCol+columns*(cursorRow+1)+1].type >= 48 && board[cursorCol+columns*(cursorRow+1)+1].type <= 56)){
            free = false;
            return true;
        } else {
            free = true;
            return false;
        }
    }

    private boolean checkSlide() {
        // True when a type 39 to 47 tile in the block is linked to a cell outside the block. For
        // the top-left cell that means link 2 (left) or 3 (up), and likewise for the other
        // corners. free is left as it was when the result is false.
        if(board[cursorCol+columns*cursorRow].type >= 39 && board[cursorCol+columns*cursorRow].type <= 47 && (board[cursorCol+columns*cursorRow].link == 2 || board[cursorCol+columns*cursorRow].link == 3)){
            free = false;
            return true;
        }
        if(board[cursorCol+columns*cursorRow+1].type >= 39 && board[cursorCol+columns*cursorRow+1].type <= 47 && (board[cursorCol+columns*cursorRow+1].link == 1 || board[cursorCol+columns*cursorRow+1].link == 3)){
            free = false;
            return true;
        }
        if(board[cursorCol+columns*(cursorRow+1)].type >= 39 && board[cursorCol+columns*(cursorRow+1)].type <= 47 && (board[cursorCol+columns*(cursorRow+1)].link == 2 || board[cursorCol+columns*(cursorRow+1)].link == 4)){
            free = false;
            return true;
        }
        if(board[cursorCol+columns*(cursorRow+1)+1].type >= 39 && board[cursorCol+columns*(cursorRow+1)+1].type <= 47 && (board[cursorCol+columns*(cursorRow+1)+1].link == 1 || board[cursorCol+columns*(cursorRow+1)+1].link == 4)){
            free = false;
            return true;				
        }
        return false;
    }

    private void refreshCells() {			
        // Each type 2 cell in the block is rerolled in the order top-left, top-right,
        // bottom-right, bottom-left.
        if(board[cursorCol+columns*cursorRow].type == 2) decodeCell(cursorCol+columns*cursorRow);
        if(board[cursorCol+columns*cursorRow+1].type == 2) decodeCell(cursorCol+columns*cursorRow+1);
        if(board[cursorCol+columns*(cursorRow+1)+1].type == 2) decodeCell(cursorCol+columns*(cursorRow+1)+1);
        if(board[cursorCol+columns*(cursorRow+1)].type == 2) decodeCell(cursorCol+columns*(cursorRow+1));
    }

    private void decodeCell(int col_int) {

        // Case 0 gives 21 onward, case 1 gives 12 onward and case 2 gives 3 onward. Case 3 gives
        // either type 1 or 30 onward. With nextInt(9) these match the 9-wide ranges tested
        // elsewhere.
        int cType1 = Rng.nextInt(4);
        switch(cType1){
            case 0:
                board[col_int].type = (byte)(21 + Rng.nextInt(9));
                break;
            case 1:
                board[col_int].type = (byte)(12 + Rng.nextInt(9));
                break;
            case 2: 
                board[col_int].type = (byte)(3 + Rng.nextInt(9));
                break;
            case 3:
                {
                    // One draw in three of this case gives type 1, and the other two give a type
                    // from 30.
                    int sType1 = Rng.nextInt(3);
                    switch(sType1){
                        case 0:
                            board[col_int].type = (byte)(1);
                            break;
                        case 1:
                        case 2:
                            board[col_int].type = (byte)(30 + Rng.nextInt(9));
                            break; 
                        default:
                    }

                    break;
                }
            default:
        }
        processCell(col_int, true, board);
    }

    /**
     * A marked tile of type 30 to 38 marks its whole row and column. Tiles hit this way may be
     * further 30 to 38 tiles, so the sweep repeats until one pass triggers none.
     */
    private void clearHighlighted() {
        int count;
        do{
            count = 0;
            for (int i = (columns); i < columns*(rowCount+1); i++) {
                if(board[i].state == 3 || board[i].state == 5){
                    if((board[i].type >= 30 && board[i].type <= 38)){
                        // allowMirror is only ever set here, never cleared.
                        allowMirror = true;				
                        count = 1;
                        for(int x = ((i/columns)*columns); x < ((i/columns)*columns)+columns; x++) {
                            if(board[x].state != 10){
                                if((board[x].type >= 12 && board[x].type <= 20)) board[x].state = 5;
                                else board[x].state = 3;
                            }
                        }
                        // The column sweep starts at row 0, unlike the outer scan.
                        for(int x=(i%columns); x < columns*(rowCount+1); x+=columns) {
                            if(board[x].state != 10){
                                if((board[x].type >= 12 && board[x].type <= 20)) board[x].state = 5;
                                else board[x].state = 3;
                            }
                        }
                        // State 10 keeps this tile from triggering again and from being
                        // overwritten by later sweeps. This is what ends the loop.
                        board[i].state = 10;
                    }
                }
            }
        } while (count == 1);
        // Tiles that triggered are finally marked for clearing like the rest.
        for (int i = (columns); i < columns*(rowCount+1); i++) if((board[i].state == 10)) if(board[i].type >= 30 && board[i].type <= 38){
            if((board[i].type >= 12 && board[i].type <= 20)) board[i].state = 5;
            else board[i].state = 3;	
        }
    }

    private boolean hasMovesLeft() {
        int i = 0;

        // timed special tiles whose timer ran out turn back into plain tiles
        for (i=columns; i < columns*(rowCount+1); i++) {
            if(board[i].timer == 0){
                if((board[i].type >= 30 && board[i].type <= 38)){
                    // Example: type 30 becomes 3, so the range 30 to 38 maps onto the plain range
                    // 3 to 11.
                    board[i].type = (byte) (board[i].type-27);	
                }
            } 
        }

        return false;
    }

    private void spawnPiece() {            
        // In mode 2 a new position is drawn only when forced. Otherwise hintFrame is used as it
        // already stands.
        if (forced || mode != 2) {
            byte random = 0;
            // Redraw when the position repeats the last one, or when a cell of the block is linked
            // to a cell outside it, using the same directions as checkSlide.
            do{
                // With 6 columns and rowCount 11, nextInt(59) gives 6 to 64, so the block's
                // bottom-right cell is at most 71.
                random = (byte) (columns*1+Rng.nextInt(columns*(rowCount-1)-1));
                // With 6 columns, remainder 5 is the last column. Stepping one left keeps the
                // block's right half on the same row.
                if(random%6 == 5) random -= 1;
            } while(random == hintFrame										
                || board[random].link == 2 || board[random+columns].link == 2
                || board[random+1].link == 1 || board[random+columns+1].link == 1
                || board[random].link == 3 || board[random+1].link == 3
                || board[random+columns].link == 4 || board[random+columns+1].link == 4);
            hintFrame = random;
            if(mode == 2) {
                // The chosen position goes out as message 4 with payload {3, hintFrame}. The cast
                // fits because indexes stay below 72.
                byte[] spawn = {3, (byte)hintFrame};					
                Multiplayer.getInstance().send((byte) 4, spawn);	
            }
        }
		
        copyCell(board[hintFrame], pieceCells[0]);
        copyCell(board[hintFrame+1], pieceCells[1]);
        copyCell(board[hintFrame+columns], pieceCells[2]);
        copyCell(board[hintFrame+columns+1], pieceCells[3]);
        // Preview placement: the left column is at x -48 and the right at -29, the top row at y 71
        // and the bottom at 90. Cells are 19 px apart.
        pieceCells[0].offsetX = -48;
        pieceCells[2].offsetX = -48;
        pieceCells[1].offsetX = -29;
        pieceCells[3].offsetX = -29;
        pieceCells[0].offsetY = 71;
        pieceCells[2].offsetY = 90;
        pieceCells[1].offsetY = 71;
        pieceCells[3].offsetY = 90;
		
        dropping = false;	
        alternate = false;		   
    }


}
