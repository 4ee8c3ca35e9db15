// A label: a text that shows a number. Made by TileMap from the level file.
class Label
{

    public int text;
    public int value;
}
