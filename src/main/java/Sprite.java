import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame cut from a bitmap of equal-sized tiles; tileWidths gives the number of tiles in
 * each row, and sequences lists tile numbers counted row by row.
 */
public class Sprite {
    // Main graphics image
    private Image image;
    // the array specifies how many tiles are in the raw in each row in the bitmap graphics
    private int[] tileWidths;
    //array that specifies the sequencies of frames for animation
    private int[][] sequences;
    //current sprite's sequence
    private int sequenceIndex = 0;
    //index of the current frame
    private int frameIndex = 0;
    //current frame horisontal offset in the bitmap
    private int frameOffsetX = 0;
    //current frame vertical offset in the bitmap
    private int frameOffsetY = 0;
    //moving coordinate of the sprite by axis X
    private int shiftX = 0;
    //moving coordinate of the sprite by axis Y
    private int shiftY = 0;
    //Sprite's position by axis X
    private int positionX = 0;
    //Sprite's position by axis Y
    private int positionY = 0;
    //width of the bitmap
    private int imageWidth = 0;
    //height of the bitmap
    private int imageHeight = 0;
    //spare one
    private int spare = 0;
    //spare one
    private int spareCounter = 0;
    //width of a single frame
    private int frameWidth = 0;
    //height of a single frame
    private int frameHeight = 0;
    //set of the user flags
    public int userFlags = 0;
    //animation counter
    public int animationCounter = 0;
    // user-defined tag
    public int userTag = 0;
    // spare one
    public int userValue = 0;
    // distance moved from the resting place (the tag-46 jump)
    public int offset = 0;

    public Sprite(Image img) {
        // Frame size stays 0 and there are no tileWidths, so only use this form without sequences;
        // collidesWith then sees zero frame sizes.
        this(img, 0, 0, null);
    }

    // Consturcor of the Sprite class
    public Sprite(Image img, int fW, int fH, int[] tW) {
        image = img;
        imageWidth = image.getWidth();
        frameWidth = imageWidth;
        imageHeight = image.getHeight();
        frameHeight = imageHeight;
        if (image != null) {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            tileWidths = tW;
            frameWidth = fW;
            frameHeight = fH;
        }
    }

    // method to set the sprite as a sequence
    public void setSequences(int[][] newSequences) {
        if (newSequences != null) {
            sequences = newSequences;
        }
    }

    // method to set the sequence's index
    public void setSequenceIndex(int n) {
        if (sequences == null) {
            return;
        }
        // An out-of-range index is logged and leaves sequenceIndex unchanged; frameIndex is not
        // reset here.
        if (n < sequences.length && n >= 0) {
            sequenceIndex = n;
        } else {
            System.out.println("The number of Sprite's fraction is out of range! ");
            return;
        }

    }

    // method to set the frame's index
    public void setFrame(int n) {
        if (sequences != null) {
            // An out-of-range n is logged, and the offsets are recomputed from the old frameIndex.
            if (n < sequences[sequenceIndex].length && n >= 0) {
                frameIndex = n;
            } else {
                System.out.println("The frame of fraction in Sprite is out of range! ");
            }
            frameOffsetX = sequences[sequenceIndex][frameIndex];
            frameOffsetY = 0;
            int i = 0;
            // calculating the offset of the chosen frame according to the tiles in the bitmap
            for (; frameOffsetX >= tileWidths[i]; i++) {
                frameOffsetX -= tileWidths[i];
                frameOffsetY += frameHeight;
            }
            // Turns the column left in the row into pixels.
            frameOffsetX *= frameWidth;
        }

    }

    // switch to the next frame
    public void nextFrame(boolean looped) {
        if (sequences != null) {
            // At the last frame, looped wraps to 0; otherwise it stays on the last frame.
            if (frameIndex >= sequences[sequenceIndex].length - 1) {
                if (looped) {
                    frameIndex = 0;
                } else {
                    frameIndex = sequences[sequenceIndex].length - 1;
                }
            } else {
                frameIndex++;
            }
            frameOffsetX = sequences[sequenceIndex][frameIndex];
            frameOffsetY = 0;
            int i = 0;
            for (; frameOffsetX >= tileWidths[i]; i++) {
                frameOffsetX -= tileWidths[i];
                frameOffsetY += frameHeight;
            }
            frameOffsetX *= frameWidth;
        }
    }

    // switch to the previous frame
    public void prevFrame(boolean looped) {
        if (sequences != null) {
            // At frame 0, looped wraps to the last frame; otherwise it stays at 0.
            if (frameIndex <= 0) {
                if (looped) {
                    frameIndex = sequences[sequenceIndex].length - 1;
                } else {
                    frameIndex = 0;
                }
            } else {
                frameIndex--;
            }
            frameOffsetX = sequences[sequenceIndex][frameIndex];
            frameOffsetY = 0;
            int i = 0;
            for (; frameOffsetX >= tileWidths[i]; i++) {
                frameOffsetX -= tileWidths[i];
                frameOffsetY += frameHeight;
            }
            frameOffsetX *= frameWidth;
        }
    }

    // drawing of the Sprite
    public void paint(Graphics g) {
        // A zero-size bitmap draws nothing.
        if (imageWidth == 0 || imageHeight == 0) {
            return;
        }
        int anchor = Graphics.TOP | Graphics.LEFT;
        if (sequences == null) {
            g.drawImage(image, positionX + shiftX, positionY + shiftY, anchor);
        } else {
            // The clip is saved and restored so the frame clip does not affect later drawing on g.
            int oldX = g.getClipX();
            int oldY = g.getClipY();
            int oldWidth = g.getClipWidth();
            int oldHeight = g.getClipHeight();
            // Clip to one frame, then draw the whole bitmap shifted so the chosen tile lands at
            // the sprite position.
            g.setClip(positionX + shiftX, positionY + shiftY, frameWidth, frameHeight);
            g.drawImage(image, (positionX + shiftX) - frameOffsetX, (positionY + shiftY) - frameOffsetY, anchor);
            g.setClip(oldX, oldY, oldWidth, oldHeight);
        }
    }

    // method to set up the Sprite's position
    public void setPosition(int posX, int posY) {
        positionX = posX;
        positionY = posY;
    }

    // method to set up the shift
    public void setShiftX(int posX) {
        shiftX = posX;
    }

    // method to set up the shift
    public void setShiftY(int posY) {
        shiftY = posY;
    }

    // reseting the counter
    public void resetCounter() {
        animationCounter = 0;
    }

    //changing the Sprite's offset for the X direction
    public void moveX(int deltaX) {
        shiftX += deltaX;
    }

    //changing the Sprite's offset for the Y direction
    public void moveY(int deltaY) {
        shiftY += deltaY;
    }

    //setting the reference counter
    public void setCounter (int counter)
    {
        animationCounter = counter;
    }

    //been found a collision situation
    // the shift is set up by 3 assuming that the real Sprite is less than the image
    public boolean collidesWith(Sprite s) {
        // Box overlap test with 3 pixels trimmed from the right and bottom edges of both sprites;
        // with both 16 wide, this at x 0 and the other at x 13, 13 > 13 fails, so there is no hit.
        if (((positionX + shiftX + frameWidth - 3) > s.getX())
                && ((positionY + shiftY + frameHeight - 3) > s.getY())
                && ((positionX + shiftX) < (s.getX() + s.getFrameWidth() - 3))
                && ((positionY + shiftY) < (s.getY() + s.getFrameHeight() - 3))) {
            return true;
        }
        return false;
    }

    // methods that return parameters of the Sprite
    public int getCounter() {
        return animationCounter;
    }

    // returns animation sequence
    public int getSequenceIndex() {
        return sequenceIndex;
    }

    // returns animation frame
    public int getFrameIndex() {
        return frameIndex;
    }

    // returns X position
    public int getPositionX() {
        return positionX;
    }

    // returns Y position
    public int getPositionY() {
        return positionY;
    }

    // returns X position including the shift
    public int getX() {
        return shiftX + positionX;
    }

    // returns Y position including the shift
    public int getY() {
        return shiftY + positionY;
    }

    //returns frame width
    public int getFrameWidth() {
        return frameWidth;
    }

    //returns frame height
    public int getFrameHeight() {
        return frameHeight;
    }
}
