/**
 * Draws one board cell of a given slot type at its board position. Every drawer converts board
 * coordinates to screen ones by adding GameBoard.boardOffsetX to x and subtracting
 * GameBoard.boardOffsetY from y.
 */
public final class SlotRenderer {

    /**
     * Picks the drawer in drawSlot by range: 0–11 base icons, 12–20 ring slots, 21–29 alt slots,
     * 30–38 numbered slots, 39–47 left slots, 48–56 right slots and 57 the cursor. Being a byte,
     * it can be negative. Negative values and 0 reach drawBaseSlots but match none of its cases.
     * Values above 57 match no range. Either way the cell draws nothing.
     */
    public byte slotType = 0;

    /**
     * Board x of the cell's left edge. Each drawer adds GameBoard.boardOffsetX and centres content
     * in a 19-pixel-wide cell from there. The short is widened to at least int before the
     * addition, so the sum cannot wrap at the short range.
     */
    public short x = 0;
    /**
     * Board y of the cell's top edge. Screen y is y minus GameBoard.boardOffsetY, so raising
     * boardOffsetY lowers the screen y of every cell by the same amount.
     */
    public short y = 0;

    /**
     * The number printed by drawNumberedSlot for slot types 30–38 under every kind except 10. No
     * other drawer reads it.
     */
    public byte count = 10;
    /**
     * A frame index, not a step counter. It goes straight to AnimationData.drawFrame for animation
     * 53 when left slots of kind 2 or 9, or right slots of kind 2, 8 or 9, are drawn in
     * orientation 1 or 3. Nothing here limits it to the frames that animation 53 has.
     */
    public byte variant;

    /**
     * Read only by drawLeftSlots and drawRightSlots, which draw only for 1 and 3. Compared with 1,
     * orientation 3 draws the base 19 pixels lower in y and shifts the icon 10 back in y instead
     * of 10 forward in x. Other values leave those slots blank.
     */
    public byte orientation;

    /**
     * A style selector whose meaning differs per drawer. 1 picks the kind-1 animation set in every
     * drawer that reads kind. 14 swaps base and alt icons for alternate images, and 12 does the
     * same for ring icons. 10 turns a numbered slot into animation 44 with no number. 2 and 9 (and
     * 8 for right slots) give left and right slots an animation-53 base. Other values take the
     * default branch, except that right slots draw no icon for kinds outside 0, 1, 2, 7, 8 and 9.
     */
    public byte kind;

    public boolean active;

    /**
     * Dispatches on slotType to one drawer. layout (callers pass GameBoard.boardLayout, the board
     * layout) is never read.
     */
    public final void drawSlot(byte layout, SpriteDrawer sprites, TextDrawer text) {
        // The ranges checked here do not overlap, so at most one drawer runs per call and the
        // order of these checks does not change the result. A new slot type needs a range of its
        // own here as well as cases in its drawer.
        if (slotType >= 48 && slotType <= 56) {
            drawRightSlots(sprites);
        }
        if (slotType >= 39 && slotType <= 47) {
            drawLeftSlots(sprites);
        }
        if (slotType >= 21 && slotType <= 29) {
            drawAltSlots(sprites);
        }
        // There is no lower bound, so 0 and negative values come here too. drawBaseSlots has no
        // case for them and draws nothing.
        if (slotType <= 11) {
            drawBaseSlots(sprites);
        }
        if (slotType >= 12 && slotType <= 20) {
            drawRingSlots(sprites);
        }
        if (slotType >= 30 && slotType <= 38) {
            drawNumberedSlot(sprites, text);
        }
        // Nothing is drawn for 58 and above, since no check matches them.
        if (slotType == 57) {
            drawCursor(sprites);
        }
    }

    /**
     * Draws image 252 centred in the 19-pixel cell using the frame width and height of animation
     * 41, not the size of image 252 itself, so the two must match to keep the cursor centred. If
     * frameWidth[41] is 15, the image starts (19 - 15) / 2 = 2 pixels right of the cell's left
     * edge.
     */
    private void drawCursor(SpriteDrawer sprites) {
        sprites.drawImage(252, x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[41]) / 2,
            y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[41]) / 2);
    }

    /**
     * Draws the icon for slot types 1–11, centred in a 19-pixel cell by adding (19 - size) / 2 on
     * each axis. Java's integer division truncates toward zero, so a 12-pixel image gets (19 - 12)
     * / 2 = 3 and a 20-pixel one gets (19 - 20) / 2 = 0 rather than -1. Alt, left and right slots
     * reuse this table for base slots 3–11: the same kind-1 animation and the same plain image
     * appear at slot n + 18, n + 36 and n + 45.
     */
    private void drawBaseSlots(SpriteDrawer sprites) {
        // Kind 1 draws animations stepped by the shared animStep of each animation. Every slot
        // showing a given animation is therefore in the same phase. The other kinds draw still
        // images.
        switch (kind) {
        // Slot-to-animation table for kind 1: 1→0, 2→1, 3→2, 4→10, 5→9, 6→7, 7→6, 8→8, 9→5, 10→3,
        // 11→4. So slot type 4, for example, shows animation 10, centred with animation 10's own
        // frame size.
        case 1:
            switch (slotType) {
            case 1:
                AnimationData.drawFrame(sprites, 0, AnimationData.animStep[0],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[0]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[0]) / 2, 0);
                break;
            case 2:
                AnimationData.drawFrame(sprites, 1, AnimationData.animStep[1],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[1]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[1]) / 2, 0);
                break;
            case 3:
                AnimationData.drawFrame(sprites, 2, AnimationData.animStep[2],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[2]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[2]) / 2, 0);
                break;
            case 4:
                AnimationData.drawFrame(sprites, 10, AnimationData.animStep[10],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[10]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[10]) / 2, 0);
                break;
            case 5:
                AnimationData.drawFrame(sprites, 9, AnimationData.animStep[9],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[9]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[9]) / 2, 0);
                break;
            case 6:
                AnimationData.drawFrame(sprites, 7, AnimationData.animStep[7],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[7]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[7]) / 2, 0);
                break;
            case 7:
                AnimationData.drawFrame(sprites, 6, AnimationData.animStep[6],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[6]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[6]) / 2, 0);
                break;
            case 8:
                AnimationData.drawFrame(sprites, 8, AnimationData.animStep[8],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[8]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[8]) / 2, 0);
                break;
            case 9:
                AnimationData.drawFrame(sprites, 5, AnimationData.animStep[5],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[5]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[5]) / 2, 0);
                break;
            case 10:
                AnimationData.drawFrame(sprites, 3, AnimationData.animStep[3],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[3]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[3]) / 2, 0);
                break;
            case 11:
                AnimationData.drawFrame(sprites, 4, AnimationData.animStep[4],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[4]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[4]) / 2, 0);
                break;
            }
            // This break leaves the outer switch. Without it, kind 1 would fall through into the
            // kind-14 cases and draw a still image over the animation.
            break;
        // Kind 14 draws alternate images (227, 167, 176 and so on) but centres each with the size
        // of the plain image it replaces (220, 163, 168 and so on), so each pair must stay the
        // same size. Slot types 1 and 2 have no case here, so under kind 14 they draw nothing.
        case 14:
            switch (slotType) {
            case 3:
                sprites.drawImage(227, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[220]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.imageHeights[220]) / 2);
                break;
            case 4:
                sprites.drawImage(167, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth163) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight163) / 2);
                break;
            case 5:
                sprites.drawImage(176, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth168) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight168) / 2);
                break;
            case 6:
                sprites.drawImage(190, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth185) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight185) / 2);
                break;
            // Unlike the plain image 191, the kind-14 image for slot 7 gets an extra +1 in y
            // beyond the centred position.
            case 7:
                sprites.drawImage(198, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth191) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight191) / 2 + 1);
                break;
            case 8:
                sprites.drawImage(184, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth177) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight177) / 2);
                break;
            case 9:
                sprites.drawImage(203, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth199) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight199) / 2);
                break;
            // Slot 10 takes its width from AnimationData.imageWidths[215] but its height from
            // GameBoard.iconHeight215, just as the plain image 215 does further down.
            case 10:
                sprites.drawImage(219, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[215]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight215) / 2);
                break;
            case 11:
                sprites.drawImage(214, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth204) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight204) / 2);
                break;
            }
            break;
        // Every kind other than 1 and 14 lands here, including 0 and negative values, and draws
        // the plain image for the slot.
        default:
            switch (slotType) {
            case 1:
                sprites.drawImage(151, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth151) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight151) / 2);
                break;
            case 2:
                // Slot 2 stays animated here too, with the same animation 1 that kind 1 uses.
                AnimationData.drawFrame(sprites, 1, AnimationData.animStep[1],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[1]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[1]) / 2, 0);
                break;
            // Slot 3 is centred with image 220's own size from AnimationData, while most other
            // slots read a GameBoard size field.
            case 3:
                sprites.drawImage(220, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[220]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.imageHeights[220]) / 2);
                break;
            case 4:
                sprites.drawImage(163, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth163) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight163) / 2);
                break;
            case 5:
                sprites.drawImage(168, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth168) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight168) / 2);
                break;
            case 6:
                sprites.drawImage(185, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth185) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight185) / 2);
                break;
            case 7:
                sprites.drawImage(191, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth191) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight191) / 2);
                break;
            case 8:
                sprites.drawImage(177, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth177) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight177) / 2);
                break;
            case 9:
                sprites.drawImage(199, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth199) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight199) / 2);
                break;
            case 10:
                sprites.drawImage(215, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[215]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight215) / 2);
                break;
            case 11:
                sprites.drawImage(204, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth204) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight204) / 2);
                break;
            }
            break;
        }
    }

    /**
     * Draws slot types 21–29 exactly like base slots 3–11: slot n here matches base slot n - 18
     * under kind 1, kind 14 and the default. It then adds animation 41 over the icon. Every
     * slotType that reaches this method has a case in each branch, so an icon is always drawn
     * before the overlay.
     */
    private void drawAltSlots(SpriteDrawer sprites) {
        switch (kind) {
        case 1:
            // Slot 21 shows animation 2 as base slot 3 does, and so on up to slot 29 with
            // animation 4, matching base slot 11.
            switch (slotType) {
            case 21:
                AnimationData.drawFrame(sprites, 2, AnimationData.animStep[2],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[2]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[2]) / 2, 0);
                break;
            case 22:
                AnimationData.drawFrame(sprites, 10, AnimationData.animStep[10],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[10]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[10]) / 2, 0);
                break;
            case 23:
                AnimationData.drawFrame(sprites, 9, AnimationData.animStep[9],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[9]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[9]) / 2, 0);
                break;
            case 24:
                AnimationData.drawFrame(sprites, 7, AnimationData.animStep[7],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[7]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[7]) / 2, 0);
                break;
            case 25:
                AnimationData.drawFrame(sprites, 6, AnimationData.animStep[6],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[6]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[6]) / 2, 0);
                break;
            case 26:
                AnimationData.drawFrame(sprites, 8, AnimationData.animStep[8],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[8]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[8]) / 2, 0);
                break;
            case 27:
                AnimationData.drawFrame(sprites, 5, AnimationData.animStep[5],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[5]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[5]) / 2, 0);
                break;
            case 28:
                AnimationData.drawFrame(sprites, 3, AnimationData.animStep[3],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[3]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[3]) / 2, 0);
                break;
            case 29:
                AnimationData.drawFrame(sprites, 4, AnimationData.animStep[4],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[4]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[4]) / 2, 0);
                break;
            }
            break;
        case 14:
            switch (slotType) {
            case 21:
                sprites.drawImage(227, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[220]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.imageHeights[220]) / 2);
                break;
            case 22:
                sprites.drawImage(167, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth163) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight163) / 2);
                break;
            case 23:
                sprites.drawImage(176, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth168) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight168) / 2);
                break;
            case 24:
                sprites.drawImage(190, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth185) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight185) / 2);
                break;
            // As with base slot 7, slot 25 under kind 14 gets an extra +1 in y.
            case 25:
                sprites.drawImage(198, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth191) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight191) / 2 + 1);
                break;
            case 26:
                sprites.drawImage(184, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth177) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight177) / 2);
                break;
            case 27:
                sprites.drawImage(203, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth199) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight199) / 2);
                break;
            case 28:
                sprites.drawImage(219, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[215]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight215) / 2);
                break;
            case 29:
                sprites.drawImage(214, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth204) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight204) / 2);
                break;
            }
            break;
        // Kinds other than 1 and 14, including 0, draw the plain image of base slot n - 18.
        default:
            switch (slotType) {
            case 21:
                sprites.drawImage(220, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[220]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.imageHeights[220]) / 2);
                break;
            case 22:
                sprites.drawImage(163, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth163) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight163) / 2);
                break;
            case 23:
                sprites.drawImage(168, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth168) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight168) / 2);
                break;
            case 24:
                sprites.drawImage(185, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth185) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight185) / 2);
                break;
            case 25:
                sprites.drawImage(191, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth191) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight191) / 2);
                break;
            case 26:
                sprites.drawImage(177, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth177) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight177) / 2);
                break;
            case 27:
                sprites.drawImage(199, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth199) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight199) / 2);
                break;
            case 28:
                sprites.drawImage(215, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[215]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight215) / 2);
                break;
            case 29:
                sprites.drawImage(204, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth204) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight204) / 2);
                break;
            }
            break;
        }
        // Drawn last so it sits on top of the icon, whatever the kind. It is centred with
        // animation 41's frame size, the same size drawCursor uses for image 252.
        AnimationData.drawFrame(sprites, 41, AnimationData.animStep[41],
            x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[41]) / 2,
            y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[41]) / 2, 0);
    }

    /**
     * Draws ring slot types 12–20 in two layers: an icon centred in the cell and chosen by kind,
     * then two copies of a ring animation at fixed offsets. The icon branches mirror
     * drawBaseSlots: kind 1 draws animations, kind 12 alternate images, and every other kind plain
     * images.
     */
    private void drawRingSlots(SpriteDrawer sprites) {
        switch (kind) {
        case 1:
            // Slot-to-animation table for kind 1: 12→11, 13→19, 14→18, 15→16, 16→15, 17→17, 18→14,
            // 19→12, 20→13.
            switch (slotType) {
            case 12:
                AnimationData.drawFrame(sprites, 11, AnimationData.animStep[11],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[11]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[11]) / 2, 0);
                break;
            case 13:
                AnimationData.drawFrame(sprites, 19, AnimationData.animStep[19],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[19]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[19]) / 2, 0);
                break;
            case 14:
                AnimationData.drawFrame(sprites, 18, AnimationData.animStep[18],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[18]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[18]) / 2, 0);
                break;
            case 15:
                AnimationData.drawFrame(sprites, 16, AnimationData.animStep[16],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[16]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[16]) / 2, 0);
                break;
            case 16:
                // Slot 16 gets +1 in y in all three branches: animation 15 here, image 121 under
                // kind 12 and image 114 in the default.
                AnimationData.drawFrame(sprites, 15, AnimationData.animStep[15],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[15]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[15]) / 2 + 1, 0);
                break;
            case 17:
                AnimationData.drawFrame(sprites, 17, AnimationData.animStep[17],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[17]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[17]) / 2, 0);
                break;
            case 18:
                AnimationData.drawFrame(sprites, 14, AnimationData.animStep[14],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[14]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[14]) / 2, 0);
                break;
            case 19:
                AnimationData.drawFrame(sprites, 12, AnimationData.animStep[12],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[12]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[12]) / 2, 0);
                break;
            case 20:
                AnimationData.drawFrame(sprites, 13, AnimationData.animStep[13],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[13]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[13]) / 2, 0);
                break;
            }
            break;
        // Kind 12 draws alternate images but centres each with the size fields of the plain image
        // for the same slot: 150 uses the size of 143, 90 that of 86, and so on. Each pair must
        // therefore stay the same size.
        case 12:
            switch (slotType) {
            case 12:
                sprites.drawImage(150, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth143) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight143) / 2);
                break;
            case 13:
                sprites.drawImage(90, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth86) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight86) / 2);
                break;
            case 14:
                sprites.drawImage(99, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth91) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight91) / 2);
                break;
            case 15:
                sprites.drawImage(113, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth108) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight108) / 2);
                break;
            case 16:
                sprites.drawImage(121, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth114) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight114) / 2 + 1);
                break;
            case 17:
                sprites.drawImage(107, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth100) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight100) / 2);
                break;
            case 18:
                sprites.drawImage(126, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth122) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight122) / 2);
                break;
            case 19:
                sprites.drawImage(142, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth138) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight138) / 2);
                break;
            case 20:
                sprites.drawImage(137, x + GameBoard.boardOffsetX + (19 - GameBoard.iconWidth127) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight127) / 2);
                break;
            }
            break;
        // Widths come from AnimationData.imageWidths for the image drawn, but heights from the
        // matching GameBoard.iconHeight field, so both sources must describe the same image.
        default:
            switch (slotType) {
            case 12:
                sprites.drawImage(143, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[143]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight143) / 2);
                break;
            case 13:
                sprites.drawImage(86, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[86]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight86) / 2);
                break;
            case 14:
                sprites.drawImage(91, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[91]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight91) / 2);
                break;
            case 15:
                sprites.drawImage(108, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[108]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight108) / 2);
                break;
            case 16:
                sprites.drawImage(114, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[114]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight114) / 2 + 1);
                break;
            case 17:
                sprites.drawImage(100, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[100]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight100) / 2);
                break;
            case 18:
                sprites.drawImage(122, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[122]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight122) / 2);
                break;
            case 19:
                sprites.drawImage(138, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[138]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight138) / 2);
                break;
            case 20:
                sprites.drawImage(127, x + GameBoard.boardOffsetX + (19 - AnimationData.imageWidths[127]) / 2,
                    y - GameBoard.boardOffsetY + (19 - GameBoard.iconHeight127) / 2);
                break;
            }
            break;
        }
        // Every ring slot gets two copies of a shared ring animation: slots 12–14 use animation
        // 38, 15–17 use animation 39, and 18–20 (the else branch) use animation 40. They are
        // drawn after the icon, so they sit over it.
        if (slotType >= 12 && slotType <= 14) {
            // This copy runs two steps ahead of the plain one, wrapped to the animation's step
            // count minus one. If frameStart[38] is 100 and frameStart[39] is 108, the modulus is
            // 7, so animStep 6 gives (6 + 2) % 7 = 1. An animation of only one step makes the
            // modulus zero, and % then throws ArithmeticException.
            AnimationData.drawFrame(sprites, 38,
                (AnimationData.animStep[38] + 2) % (AnimationData.frameStart[39] - AnimationData.frameStart[38] - 1),
                x + GameBoard.boardOffsetX + 13,
                y - GameBoard.boardOffsetY - 2, 0);
            // The plain copy sits at the cell's left edge with 12 added to y, while the ahead copy
            // sits 13 right with 2 taken from y. Neither copy is centred with frameWidth or
            // frameHeight, so their positions do not follow the frame size.
            AnimationData.drawFrame(sprites, 38, AnimationData.animStep[38],
                x + GameBoard.boardOffsetX + 0,
                y - GameBoard.boardOffsetY + 12, 0);
        } else if (slotType >= 15 && slotType <= 17) {
            // Same two-copy layout for animation 39. The ahead step wraps at frameStart[40] -
            // frameStart[39] - 1.
            AnimationData.drawFrame(sprites, 39,
                (AnimationData.animStep[39] + 2) % (AnimationData.frameStart[40] - AnimationData.frameStart[39] - 1),
                x + GameBoard.boardOffsetX + 13,
                y - GameBoard.boardOffsetY - 2, 0);
            // Plain copy of animation 39, placed as for slots 12–14.
            AnimationData.drawFrame(sprites, 39, AnimationData.animStep[39],
                x + GameBoard.boardOffsetX + 0,
                y - GameBoard.boardOffsetY + 12, 0);
        } else {
            // Reached only by slot types 18–20, since drawRingSlots is called only for 12–20. The
            // modulus reads frameStart[41], so that entry is needed even though animation 41 is
            // not drawn by this method.
            AnimationData.drawFrame(sprites, 40,
                (AnimationData.animStep[40] + 2) % (AnimationData.frameStart[41] - AnimationData.frameStart[40] - 1),
                x + GameBoard.boardOffsetX + 13,
                y - GameBoard.boardOffsetY - 2, 0);
            // Plain copy of animation 40, placed as for slots 12–14.
            AnimationData.drawFrame(sprites, 40, AnimationData.animStep[40],
                x + GameBoard.boardOffsetX + 0,
                y - GameBoard.boardOffsetY + 12, 0);
        }
    }

    /**
     * Draws left slot types 39–47. It lays a base tile first, then an icon shifted 10 pixels from
     * the cell's corner. For kind 1 and for the still images, slot n matches base slot n - 36. No
     * animation-41 overlay is added, unlike in drawRightSlots.
     */
    private void drawLeftSlots(SpriteDrawer sprites) {
        // Any orientation other than 1 or 3 draws nothing. Both switches below rely on this guard,
        // since their orientation cases and if-else chains cover only 1 and 3.
        if (orientation == 1 || orientation == 3) {
            switch (kind) {
            // Kinds 2 and 9 draw frame number variant of animation 53 as the base, starting 19
            // pixels left of the cell at x - 19. Orientation 3 also moves it to y - 19. The frame
            // is picked by variant rather than by animStep, so it changes only when variant does.
            case 2:
            case 9:
                switch (orientation) {
                case 1:
                    AnimationData.drawFrame(sprites, 53, variant,
                        x + GameBoard.boardOffsetX - 19,
                        y - GameBoard.boardOffsetY, 0);
                    break;
                case 3:
                    AnimationData.drawFrame(sprites, 53, variant,
                        x + GameBoard.boardOffsetX - 19,
                        y - GameBoard.boardOffsetY - 19, 0);
                    break;
                }
                break;
            // Other kinds draw a still base, image 156 or 159, at the cell's own x rather than 19
            // to its left.
            default:
                if (orientation == 1) {
                    sprites.drawImage(156, x + GameBoard.boardOffsetX, y - GameBoard.boardOffsetY);
                } else if (orientation == 3) {
                    sprites.drawImage(159, x + GameBoard.boardOffsetX, y - GameBoard.boardOffsetY - 19);
                }
                break;
            }
            // The icon origin starts at the cell's screen corner and moves +10 in x for
            // orientation 1 or -10 in y for orientation 3. With x = 40, boardOffsetX = 5, y = 60,
            // boardOffsetY = 20 and orientation 1, px = 55 and py = 40.
            int px = x + GameBoard.boardOffsetX;
            int py = y - GameBoard.boardOffsetY;
            if (orientation == 1) {
                px += 10;
            } else if (orientation == 3) {
                py -= 10;
            }
            // Kind 1 draws the animated icon. Every other kind, including 2 and 9 that drew the
            // animation-53 base, draws a still image over the base.
            switch (kind) {
            case 1:
                switch (slotType) {
                case 39:
                    AnimationData.drawFrame(sprites, 2, AnimationData.animStep[2],
                        px + (19 - AnimationData.frameWidth[2]) / 2,
                        py + (19 - AnimationData.frameHeight[2]) / 2, 0);
                    break;
                case 40:
                    AnimationData.drawFrame(sprites, 10, AnimationData.animStep[10],
                        px + (19 - AnimationData.frameWidth[10]) / 2,
                        py + (19 - AnimationData.frameHeight[10]) / 2, 0);
                    break;
                case 41:
                    AnimationData.drawFrame(sprites, 9, AnimationData.animStep[9],
                        px + (19 - AnimationData.frameWidth[9]) / 2,
                        py + (19 - AnimationData.frameHeight[9]) / 2, 0);
                    break;
                case 42:
                    AnimationData.drawFrame(sprites, 7, AnimationData.animStep[7],
                        px + (19 - AnimationData.frameWidth[7]) / 2,
                        py + (19 - AnimationData.frameHeight[7]) / 2, 0);
                    break;
                case 43:
                    AnimationData.drawFrame(sprites, 6, AnimationData.animStep[6],
                        px + (19 - AnimationData.frameWidth[6]) / 2,
                        py + (19 - AnimationData.frameHeight[6]) / 2, 0);
                    break;
                case 44:
                    AnimationData.drawFrame(sprites, 8, AnimationData.animStep[8],
                        px + (19 - AnimationData.frameWidth[8]) / 2,
                        py + (19 - AnimationData.frameHeight[8]) / 2, 0);
                    break;
                case 45:
                    // Slot 45 gets -1 in y in both the animated and the still branch, and right
                    // slot 54 does the same. Base slot 9, its equivalent, has no such shift.
                    AnimationData.drawFrame(sprites, 5, AnimationData.animStep[5],
                        px + (19 - AnimationData.frameWidth[5]) / 2,
                        py + (19 - AnimationData.frameHeight[5]) / 2 - 1, 0);
                    break;
                case 46:
                    AnimationData.drawFrame(sprites, 3, AnimationData.animStep[3],
                        px + (19 - AnimationData.frameWidth[3]) / 2,
                        py + (19 - AnimationData.frameHeight[3]) / 2, 0);
                    break;
                case 47:
                    AnimationData.drawFrame(sprites, 4, AnimationData.animStep[4],
                        px + (19 - AnimationData.frameWidth[4]) / 2,
                        py + (19 - AnimationData.frameHeight[4]) / 2, 0);
                    break;
                }
                break;
            default:
                // The still images here are the plain ones for every kind but 1. Kind 14 does not
                // switch to the alternate images as it does in drawBaseSlots.
                switch (slotType) {
                case 39:
                    sprites.drawImage(220, px + (19 - AnimationData.imageWidths[220]) / 2,
                        py + (19 - AnimationData.imageHeights[220]) / 2);
                    break;
                case 40:
                    sprites.drawImage(163, px + (19 - GameBoard.iconWidth163) / 2,
                        py + (19 - GameBoard.iconHeight163) / 2);
                    break;
                case 41:
                    sprites.drawImage(168, px + (19 - GameBoard.iconWidth168) / 2,
                        py + (19 - GameBoard.iconHeight168) / 2);
                    break;
                case 42:
                    sprites.drawImage(185, px + (19 - GameBoard.iconWidth185) / 2,
                        py + (19 - GameBoard.iconHeight185) / 2);
                    break;
                case 43:
                    sprites.drawImage(191, px + (19 - GameBoard.iconWidth191) / 2,
                        py + (19 - GameBoard.iconHeight191) / 2);
                    break;
                case 44:
                    sprites.drawImage(177, px + (19 - GameBoard.iconWidth177) / 2,
                        py + (19 - GameBoard.iconHeight177) / 2);
                    break;
                case 45:
                    sprites.drawImage(199, px + (19 - GameBoard.iconWidth199) / 2,
                        py + (19 - GameBoard.iconHeight199) / 2 - 1);
                    break;
                case 46:
                    sprites.drawImage(215, px + (19 - AnimationData.imageWidths[215]) / 2,
                        py + (19 - GameBoard.iconHeight215) / 2);
                    break;
                case 47:
                    sprites.drawImage(204, px + (19 - GameBoard.iconWidth204) / 2,
                        py + (19 - GameBoard.iconHeight204) / 2);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Draws right slot types 48–56 only for orientation 1 or 3, with the same base tile and icon
     * shift as drawLeftSlots, with three differences. Kind 8 also gets the animation-53 base, the
     * icon origin has +1 in y, and animation 41 is drawn over the icon. For kind 1 and for the
     * still images, slot n matches base slot n - 45.
     */
    private void drawRightSlots(SpriteDrawer sprites) {
        if (orientation == 1 || orientation == 3) {
            switch (kind) {
            case 2:
            case 8:
            case 9:
                switch (orientation) {
                case 1:
                    AnimationData.drawFrame(sprites, 53, variant,
                        x + GameBoard.boardOffsetX - 19,
                        y - GameBoard.boardOffsetY, 0);
                    break;
                case 3:
                    AnimationData.drawFrame(sprites, 53, variant,
                        x + GameBoard.boardOffsetX - 19,
                        y - GameBoard.boardOffsetY - 19, 0);
                    break;
                }
                break;
            default:
                if (orientation == 1) {
                    sprites.drawImage(156, x + GameBoard.boardOffsetX, y - GameBoard.boardOffsetY);
                } else if (orientation == 3) {
                    sprites.drawImage(159, x + GameBoard.boardOffsetX, y - GameBoard.boardOffsetY - 19);
                }
                break;
            }
            int px = x + GameBoard.boardOffsetX;
            // The +1 here moves both the icon and the animation-41 overlay, and drawLeftSlots has
            // no such offset. With y = 60, boardOffsetY = 20 and orientation 3, py = 60 - 20 + 1 -
            // 10 = 31.
            int py = y - GameBoard.boardOffsetY + 1;
            if (orientation == 1) {
                px += 10;
            } else if (orientation == 3) {
                py -= 10;
            }
            // Kinds 0, 2, 7, 8 and 9 draw a still icon and kind 1 an animated one; any other kind
            // draws none
            switch (kind) {
            case 0:
            case 2:
            case 7:
            case 8:
            case 9:
                switch (slotType) {
                case 48:
                    sprites.drawImage(220, px + (19 - AnimationData.imageWidths[220]) / 2,
                        py + (19 - AnimationData.imageHeights[220]) / 2);
                    break;
                case 49:
                    sprites.drawImage(163, px + (19 - GameBoard.iconWidth163) / 2,
                        py + (19 - GameBoard.iconHeight163) / 2);
                    break;
                case 50:
                    sprites.drawImage(168, px + (19 - GameBoard.iconWidth168) / 2,
                        py + (19 - GameBoard.iconHeight168) / 2);
                    break;
                case 51:
                    sprites.drawImage(185, px + (19 - GameBoard.iconWidth185) / 2,
                        py + (19 - GameBoard.iconHeight185) / 2);
                    break;
                case 52:
                    sprites.drawImage(191, px + (19 - GameBoard.iconWidth191) / 2,
                        py + (19 - GameBoard.iconHeight191) / 2);
                    break;
                case 53:
                    sprites.drawImage(177, px + (19 - GameBoard.iconWidth177) / 2,
                        py + (19 - GameBoard.iconHeight177) / 2);
                    break;
                case 54:
                    sprites.drawImage(199, px + (19 - GameBoard.iconWidth199) / 2,
                        py + (19 - GameBoard.iconHeight199) / 2 - 1);
                    break;
                case 55:
                    sprites.drawImage(215, px + (19 - AnimationData.imageWidths[215]) / 2,
                        py + (19 - GameBoard.iconHeight215) / 2);
                    break;
                case 56:
                    sprites.drawImage(204, px + (19 - GameBoard.iconWidth204) / 2,
                        py + (19 - GameBoard.iconHeight204) / 2);
                    break;
                }
                break;
            // Kind 1 uses the same animations as left slots 39–47, slot for slot: 48 with 39, and
            // so on up to 56 with 47.
            case 1:
                switch (slotType) {
                case 48:
                    AnimationData.drawFrame(sprites, 2, AnimationData.animStep[2],
                        px + (19 - AnimationData.frameWidth[2]) / 2,
                        py + (19 - AnimationData.frameHeight[2]) / 2, 0);
                    break;
                case 49:
                    AnimationData.drawFrame(sprites, 10, AnimationData.animStep[10],
                        px + (19 - AnimationData.frameWidth[10]) / 2,
                        py + (19 - AnimationData.frameHeight[10]) / 2, 0);
                    break;
                case 50:
                    AnimationData.drawFrame(sprites, 9, AnimationData.animStep[9],
                        px + (19 - AnimationData.frameWidth[9]) / 2,
                        py + (19 - AnimationData.frameHeight[9]) / 2, 0);
                    break;
                case 51:
                    AnimationData.drawFrame(sprites, 7, AnimationData.animStep[7],
                        px + (19 - AnimationData.frameWidth[7]) / 2,
                        py + (19 - AnimationData.frameHeight[7]) / 2, 0);
                    break;
                case 52:
                    AnimationData.drawFrame(sprites, 6, AnimationData.animStep[6],
                        px + (19 - AnimationData.frameWidth[6]) / 2,
                        py + (19 - AnimationData.frameHeight[6]) / 2, 0);
                    break;
                case 53:
                    AnimationData.drawFrame(sprites, 8, AnimationData.animStep[8],
                        px + (19 - AnimationData.frameWidth[8]) / 2,
                        py + (19 - AnimationData.frameHeight[8]) / 2, 0);
                    break;
                case 54:
                    AnimationData.drawFrame(sprites, 5, AnimationData.animStep[5],
                        px + (19 - AnimationData.frameWidth[5]) / 2,
                        py + (19 - AnimationData.frameHeight[5]) / 2 - 1, 0);
                    break;
                case 55:
                    AnimationData.drawFrame(sprites, 3, AnimationData.animStep[3],
                        px + (19 - AnimationData.frameWidth[3]) / 2,
                        py + (19 - AnimationData.frameHeight[3]) / 2, 0);
                    break;
                case 56:
                    AnimationData.drawFrame(sprites, 4, AnimationData.animStep[4],
                        px + (19 - AnimationData.frameWidth[4]) / 2,
                        py + (19 - AnimationData.frameHeight[4]) / 2, 0);
                    break;
                }
                break;
            default:
                break;
            }
            // The overlay is drawn whatever the kind, so kinds that drew no icon still show it. It
            // is centred on the shifted origin using animation 41's frame size.
            AnimationData.drawFrame(sprites, 41, AnimationData.animStep[41],
                px + (19 - AnimationData.frameWidth[41]) / 2,
                py + (19 - AnimationData.frameHeight[41]) / 2, 0);
        }
    }

    /**
     * Draws numbered slot types 30–38: an animation chosen by slot and kind, then count as text on
     * top. Kind 10 instead shows animation 44 for every slot type in this range and prints no
     * number.
     */
    private void drawNumberedSlot(SpriteDrawer sprites, TextDrawer text) {
        switch (kind) {
        case 1:
            // Slot-to-animation table for kind 1: 30→22, 31→34, 32→20, 33→30, 34→26, 35→32, 36→24,
            // 37→36, 38→28. Together with the default branch, animations 20–37 are all used by
            // this method.
            switch (slotType) {
            case 30:
                AnimationData.drawFrame(sprites, 22, AnimationData.animStep[22],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[22]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[22]) / 2, 0);
                break;
            case 31:
                AnimationData.drawFrame(sprites, 34, AnimationData.animStep[34],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[34]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[34]) / 2, 0);
                break;
            case 32:
                AnimationData.drawFrame(sprites, 20, AnimationData.animStep[20],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[20]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[20]) / 2, 0);
                break;
            case 33:
                AnimationData.drawFrame(sprites, 30, AnimationData.animStep[30],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[30]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[30]) / 2, 0);
                break;
            case 34:
                AnimationData.drawFrame(sprites, 26, AnimationData.animStep[26],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[26]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[26]) / 2, 0);
                break;
            case 35:
                AnimationData.drawFrame(sprites, 32, AnimationData.animStep[32],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[32]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[32]) / 2, 0);
                break;
            case 36:
                AnimationData.drawFrame(sprites, 24, AnimationData.animStep[24],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[24]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[24]) / 2, 0);
                break;
            case 37:
                AnimationData.drawFrame(sprites, 36, AnimationData.animStep[36],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[36]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[36]) / 2, 0);
                break;
            case 38:
                AnimationData.drawFrame(sprites, 28, AnimationData.animStep[28],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[28]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[28]) / 2, 0);
                break;
            }
            // count is centred 9 pixels right of the cell's left edge, 6 pixels below its top.
            // "" + count gives its signed decimal form, so the default prints "10" and values run
            // from -128 to 127.
            text.drawAligned(sprites, x + GameBoard.boardOffsetX + 9, y - GameBoard.boardOffsetY + 6,
                "" + count, (byte) 1);
            break;
        // Kind 10 ignores slotType and draws animation 44 at the cell's top-left corner without
        // centring, so its position does not depend on frame size. count is not printed.
        case 10:
            AnimationData.drawFrame(sprites, 44, AnimationData.animStep[44],
                x + GameBoard.boardOffsetX, y - GameBoard.boardOffsetY, 0);
            break;
        // For each slot, kinds other than 1 and 10 use the animation one above kind 1's: 23 for
        // 22, 35 for 34, 21 for 20, and so on. Both sets of animations must stay paired this way.
        default:
            switch (slotType) {
            case 30:
                AnimationData.drawFrame(sprites, 23, AnimationData.animStep[23],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[23]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[23]) / 2, 0);
                break;
            case 31:
                AnimationData.drawFrame(sprites, 35, AnimationData.animStep[35],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[35]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[35]) / 2, 0);
                break;
            case 32:
                AnimationData.drawFrame(sprites, 21, AnimationData.animStep[21],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[21]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[21]) / 2, 0);
                break;
            case 33:
                AnimationData.drawFrame(sprites, 31, AnimationData.animStep[31],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[31]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[31]) / 2, 0);
                break;
            case 34:
                AnimationData.drawFrame(sprites, 27, AnimationData.animStep[27],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[27]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[27]) / 2, 0);
                break;
            case 35:
                AnimationData.drawFrame(sprites, 33, AnimationData.animStep[33],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[33]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[33]) / 2, 0);
                break;
            case 36:
                AnimationData.drawFrame(sprites, 25, AnimationData.animStep[25],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[25]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[25]) / 2, 0);
                break;
            case 37:
                AnimationData.drawFrame(sprites, 37, AnimationData.animStep[37],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[37]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[37]) / 2, 0);
                break;
            case 38:
                AnimationData.drawFrame(sprites, 29, AnimationData.animStep[29],
                    x + GameBoard.boardOffsetX + (19 - AnimationData.frameWidth[29]) / 2,
                    y - GameBoard.boardOffsetY + (19 - AnimationData.frameHeight[29]) / 2, 0);
                break;
            }
            // The count text is drawn after the animation so it sits on top, at the same place as
            // under kind 1.
            text.drawAligned(sprites, x + GameBoard.boardOffsetX + 9, y - GameBoard.boardOffsetY + 6,
                "" + count, (byte) 1);
            break;
        }
    }
}
