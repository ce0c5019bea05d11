/*
 * Settings of one option list: its number, its selection limits held as bytes, and the articles it
 * offers.
 */
package dst.net.jsonObj;

public class OptionInfoData
{
    public  int    Number;
    public  int    OptionalDescType;
    public  byte   NumMaxOptions;
    public  byte   NumMaxOptionsEach;
    public  byte   NumMinOptions;
    public  byte   NumFreeOptions;
    public  boolean   AutoShowOptionals;

    public ArticleOptionInfoData[] Articles;
}
