// Источник содержимого объекта
public interface ResourceProvider
{
    /**
     * Returns the object's content.
     */
    Identifiable getContent();
}
