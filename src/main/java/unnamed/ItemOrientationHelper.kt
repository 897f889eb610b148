package unnamed

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.Window
import java.lang.annotation.Annotation
import java.lang.reflect.AnnotatedElement

interface VisibilityCallbacks {
    fun onShow()

    fun onHide()
}

interface BarStyle

interface OwnerInfo

interface PolicyInfo

interface TargetInfo

// The layout manager a caller hands in; it stands for the helper's owner, policy and target.
interface ItemLayoutManager : OwnerInfo, PolicyInfo, TargetInfo

// One helper per axis: orientation 0 is horizontal, 1 vertical.
class ItemOrientationHelper(private val layoutManager: ItemLayoutManager, @JvmField val orientation: Int) : WidgetHelper(layoutManager) {
    override fun applyWindowState(
        statusBarStyle: BarStyle,
        navigationBarStyle: BarStyle,
        window: Window,
        child: View,
        isRtl: Boolean,
        isNavColorContrastEnforced: Boolean,
    ) {}

    override fun getAnnotatedElement(): AnnotatedElement = layoutManager.javaClass

    override fun withAnnotation(annotation: Annotation): WidgetHelper = this

    override fun isAnnotated(annotation: Annotation): Boolean =
        layoutManager.javaClass.isAnnotationPresent(annotation.annotationType())

    override fun getAnnotation(annotationClass: Class<out Annotation>): Annotation? =
        layoutManager.javaClass.annotations.firstOrNull(annotationClass::isInstance) as Annotation?

    override fun getOwner(): OwnerInfo = layoutManager

    override fun getName(): String = layoutManager.javaClass.name

    override fun getRawType(): Class<*> = layoutManager.javaClass

    override fun getPolicy(): PolicyInfo = layoutManager

    override fun getTarget(): TargetInfo = layoutManager
}

object ThemeUtils {
    @JvmStatic
    fun resolveDuration(context: Context, attr: Int, defaultValue: Int): Int {
        val value = TypedValue()
        val found = context.theme.resolveAttribute(attr, value, true)
        return if (found && value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) value.data else defaultValue
    }
}
