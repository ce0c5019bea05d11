/*
 * Builds flat per-article modifier entries from the shared Parameters.ModifierLists and finds the
 * entry for a group. Each entry carries its group's GroupId, auto-show flag and mandatory count,
 * but no Articles array, so GetInfoByGroup can return any entry of a group to read those group
 * settings.
 */
package dst.net.jsonObj;

import dst.net.droid.Parameters;

import java.util.ArrayList;
import java.util.List;

public class ModifierInfoData {
	public int Number;
	public byte NumMandatoryModifiers;
	public boolean AutoShowModifiers;
	public ArticleModifierInfoData[] Articles;
	public int GroupId;

	/*
	 * Builds one entry per modifier article of each child modifier group of the article.
	 */
	public static List<ModifierInfoData> FillModifierInfoData(ItemDataNode article) {
		List<ModifierInfoData> modifiers = new ArrayList<ModifierInfoData>();
		// A null ChildModifiers throws NullPointerException, and a group listed twice yields its
		// entries twice.
		for (int modifierGroup : article.ChildModifiers) {
			// Only the first list entry with a matching Number is used, because of the break
			// below; a group with no match adds nothing. For example, group 7 with three articles
			// adds three entries, each with GroupId 7.
			for (ModifierInfoData modifier : Parameters.ModifierLists) {
				if (modifier.Number == modifierGroup) {
					for (ArticleModifierInfoData art : modifier.Articles) {
						ModifierInfoData M = new ModifierInfoData();
						M.Number = art.Number;
						M.GroupId = modifierGroup;
						M.AutoShowModifiers = modifier.AutoShowModifiers;
						M.NumMandatoryModifiers = modifier.NumMandatoryModifiers;
						modifiers.add(M);
					}
					break;
				}
			}
		}
		return modifiers;
	}

	public static ModifierInfoData GetInfoByGroup(int group, List<ModifierInfoData> modifiers) {
		// Returns the first entry with the given group, or null when none matches or the list is
		// empty.
		for (ModifierInfoData mod : modifiers) {
			if (mod.GroupId == group)
				return mod;
		}
		return null;
	}
}
