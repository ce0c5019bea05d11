// Stand-in for the restaurant's POS server: the endpoints of the app's start-up, settings and exit.
package dst.net.posserver;

import dst.net.jsonObj.Article;
import dst.net.jsonObj.ArticleShortCut;
import dst.net.jsonObj.ConfigurationData;
import dst.net.jsonObj.EmployeeImage;
import dst.net.jsonObj.GenericResultInt;
import dst.net.jsonObj.ItemDataNode;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

final class StartEndpoints {
    private StartEndpoints() {
    }

    static void register(PosServer server) {
        server.on("StartApplication", StartEndpoints::startApplication);
        server.on("CheckPassword", call -> call.restaurant().MasterPassword.equals(call.text("message")));
        server.on("ReadConfiguration", StartEndpoints::readConfiguration);
        server.on("ReadDinnerPassNames", call -> eightCourses(call, course -> course.Name, ""));
        server.on("ReadDinnerPassPlates", call -> eightCourses(call, course -> course.Plate, 0));
        server.on("CheckToLoadImages", call -> !call.device().ArticlesLoaded);
        server.on("SetArticlesLoaded", call -> call.device().ArticlesLoaded = true);
        server.on("GetArticleImagesList", call -> new ArrayList<>(new TreeSet<>(call.restaurant().ArticleImages.keySet())));
        server.on("GetArticleImage", StartEndpoints::getArticleImage);
        server.on("GetEmployees", StartEndpoints::getEmployees);
        server.on("GetShortCuts", StartEndpoints::getShortCuts);
        server.on("GetModifierLists", call -> call.restaurant().ModifierLists);
        server.on("GetOptionLists", call -> call.restaurant().OptionLists);
        server.on("GetArticleFolder", StartEndpoints::getArticleFolder);
        server.on("GetCurrencyList", call -> call.restaurant().Currencies);
        server.on("GetCurrentSession", StartEndpoints::getCurrentSession);
        server.on("ExitApplication", StartEndpoints::exitApplication);
        server.on("CheckRolePassword", StartEndpoints::checkRolePassword);
    }

    /** The app keeps eight courses and hides those with an empty name, so the unused ones come blank. */
    private static <T> List<T> eightCourses(PosServer.Call call, Function<Restaurant.Course, T> field, T blank) {
        List<T> values = new ArrayList<>(call.restaurant().Courses.stream().map(field).toList());
        while (values.size() < 8)
            values.add(blank);
        return values;
    }

    /** 1 ok, 2 update available, -1 update required; 0 (no licence) for every unlicensed device. */
    private static Object startApplication(PosServer.Call call) {
        if (!call.licensed())
            return 0;
        int version = call.integer("versionapk");
        Restaurant restaurant = call.restaurant();
        if (version < restaurant.RequiredVersion)
            return -1;
        return version < restaurant.LatestVersion ? 2 : 1;
    }

    private static Object readConfiguration(PosServer.Call call) {
        Restaurant restaurant = call.restaurant();
        ConfigurationData configuration = PosServer.copy(restaurant.Configuration, ConfigurationData.class);
        boolean licensed = call.licensed();
        configuration.SerialIdOk = licensed;
        configuration.Result = licensed ? 1 : 0;
        configuration.LiteLicense = !licensed;
        configuration.PaymentGatewayLicense = false;
        configuration.CancelPredefinedTexts = new ArrayList<>(restaurant.CancelTexts);
        configuration.InvitePredefinedTexts = new ArrayList<>(restaurant.InviteTexts);
        configuration.DiscountPredefinedTexts = new ArrayList<>(restaurant.DiscountTexts);
        return configuration;
    }

    private static Object getArticleImage(PosServer.Call call) throws IOException {
        int number = call.integer("article");
        String file = call.restaurant().ArticleImages.get(number);
        if (file == null)
            throw new IllegalArgumentException("article " + number + " has no image");
        Article article = new Article();
        article.Number = number;
        article.Image = imageText(call.restaurant(), file);
        return article;
    }

    /** Employees without a photo get an empty Image, and the app draws a tile in BackColor. */
    private static Object getEmployees(PosServer.Call call) throws IOException {
        List<EmployeeImage> employees = new ArrayList<>();
        for (Restaurant.Employee employee : call.restaurant().Employees) {
            EmployeeImage image = new EmployeeImage();
            image.Number = employee.Number;
            image.Image = employee.Photo == null ? "" : imageText(call.restaurant(), employee.Photo);
            image.Description = employee.Description;
            image.BackColor = employee.BackColor;
            image.TextColor = employee.TextColor;
            image.EmployeeNotPermissions = employee.EmployeeNotPermissions;
            employees.add(image);
        }
        return employees;
    }

    private static Object getShortCuts(PosServer.Call call) {
        boolean offline = call.flag("modeoffline");
        List<ArticleShortCut> shortCuts = new ArrayList<>();
        for (Restaurant.ShortCut entry : call.restaurant().ShortCuts) {
            ItemDataNode article = call.restaurant().article(entry.Article);
            if (article == null)
                continue;
            ArticleShortCut shortCut = new ArticleShortCut();
            shortCut.Position = entry.Position;
            shortCut.Description1 = entry.Description1;
            shortCut.Description2 = entry.Description2;
            shortCut.Article = node(article, offline);
            shortCut.Article.IsShortCut = true;
            shortCuts.add(shortCut);
        }
        return shortCuts;
    }

    /** The folder's nodes; folder -1 is the top level. */
    private static Object getArticleFolder(PosServer.Call call) {
        int folder = call.integer("folder");
        boolean offline = call.flag("modeoffline");
        List<ItemDataNode> nodes = new ArrayList<>();
        for (ItemDataNode article : call.restaurant().Articles)
            if (article.Parent == folder)
                nodes.add(node(article, offline));
        return nodes;
    }

    /**
     * A copy of the article. Online the app asks for pieces, menu lines and promotions when it
     * needs them (GetArticlePieces, GetMenuArticles, GetPromoArticles); offline it reads them from
     * the node, so only then do they come with it.
     */
    static ItemDataNode node(ItemDataNode article, boolean offline) {
        ItemDataNode node = PosServer.copy(article, ItemDataNode.class);
        if (!offline) {
            node.Pieces = null;
            node.MenuLines = null;
            node.Promotions = null;
        }
        return node;
    }

    private static Object getCurrentSession(PosServer.Call call) {
        int session = call.restaurant().Session;
        GenericResultInt result = new GenericResultInt();
        result.Result = session;
        result.Value = session;
        result.Description = session > 0 ? "Session " + session : "No open session";
        result.SerialIdOk = call.licensed();
        return result;
    }

    private static Object exitApplication(PosServer.Call call) {
        call.device().leave();
        return true;
    }

    /**
     * The app sends the typed password and, as rightGroup, the permission's Password field, which
     * for a type-3 permission holds the number of the group that may authorise it.
     */
    private static Object checkRolePassword(PosServer.Call call) {
        String password = call.text("password");
        int group;
        try {
            group = call.integer("rightGroup");
        } catch (NumberFormatException e) {
            return false;
        }
        for (Restaurant.Employee employee : call.restaurant().Employees)
            if (employee.RightGroup == group && password.equals(employee.Password))
                return true;
        return false;
    }

    private static String imageText(Restaurant restaurant, String file) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(restaurant.Folder.resolve(file)));
    }
}
