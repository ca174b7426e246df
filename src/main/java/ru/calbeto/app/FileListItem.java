package ru.calbeto.app;

/**
 * Описание элемента в списке файлов
 */
final class FileListItem {
	/**
	 * Тип элемента: 1 - файл, 2 - папка
	 */
	public int type;
	
	/**
	 * Отображаемое название
	 */
	public String label;
	
	/**
	 * Путь к файлу
	 */
	public String path;
	
	/**
	 * Создание описания элемента
	 * @param type Тип элемента: 1 - файл, 2 - папка
	 * @param label Отображаемое название
	 * @param path Путь к файлу
	 */
	public FileListItem(SelectFileActivity self, int type, String label,
			String path) {
		// Fields are stored as given with no checks; type 1 means a file and 2 a folder.
		this.type = type;
		this.label = label;
		this.path = path;
	}
}
