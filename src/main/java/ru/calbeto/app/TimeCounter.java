package ru.calbeto.app;

import java.util.Vector;

import lombok.SneakyThrows;
import ru.calbeto.app.views.ItemListener;
import ru.calbeto.support.misc.Scaler;
import ru.calbeto.support.misc.TextFormat;
import ru.calbeto.taxi.driver.resource.ResourceStore;

/**
 * Реализация счетчика на экране ожидания
 */

public final class TimeCounter
{
	/**
	 * Текстовая метка
	 */
	public String title;


	/**
	 * Текстовый комментарий
	 */
	public String comment;


	/**
	 * Текущее значение счетчика
	 */
	public long value;


	/**
	 * Список событий
	 */
	public Vector events;


	/**
	 * Тип счетчика
	 */
	private byte kind;


	/**
	 * Направление счета: 0 - увеличение, 1 - уменьшение
	 */
	private byte direction;


	/**
	 * Желаемый уровень значения счетчика
	 */
	private byte level;


	/**
	 * Текущий уровень значения счетчика
	 */
	private byte currentLevel;


	/**
	 * Активность счетчика
	 */
	private byte status;


	/**
	 * Время последнего изменения значения
	 */
	private long lastTick;


	/**
	 * Переводчик значения
	 */
	private Scaler converter;

	
	/**
	 * Процентное отклонение от заданной границы изменения показаний
	 */
	private byte percentage = 15;
	
	
	/**
	 * Подписчик на события изменения счетчика
	 */
	private ItemListener listener;


	/**
	 * Создание нового элемента
	 */
	public TimeCounter()
	{
		// A lastTick of 0 means no reference time yet; advance() then only records the time on its
		// first call.
		this.lastTick = 0;
		this.events = new Vector();
	}


	/**
	 * Создание нового элемента
	 */
	public TimeCounter(byte kind, String title, long value, String comment, byte level, byte direction, byte status)
	{
		this();

		//Инициализация элемента
		this.kind = kind;
		this.title = title;
		this.comment = comment;
		this.value = value;
		this.direction = direction;
		this.level = level;
		this.currentLevel = level;
		this.status = status;

		initTimer();

		this.normalizeValue();
	}


	/**
	 * Перевод значения счетчика с помощью конвертера
	 * @param value Значение счетчика
	 * @return Возвращает значение, переведенное через конвертер или оригинальное значение, если конвертер не задан
	 */
	private long convert(final long value)
	{
		if (this.converter != null)
		{
			// The converter works on doubles; its result is truncated toward zero back to a long.
			final double dbValue = Long.valueOf(value).doubleValue();
			final double converted = this.converter.round(dbValue);
			return Double.valueOf(converted).longValue();
		}
		else
		{
			return value;
		}
	}


	/**
	 * Чтение состояния элемента счетчика из байтового массива, начиная с позиции 4
	 * [Счетчик] = [Тип счетчика][Значение счетчика][Желаемый уровень][Состояние][1=Отрицательный]
	 *             [Кол-во событий, byte][Коды событий, byte...]
	 *             [Кол-во событий с параметром, byte][Код события, byte + Параметр, Int32...]
	 *             [Текстовая метка пользовательского счетчика, UShort=Размер строки, Char[]=Буквы]
	 *             [Текстовый комментарий, UShort=Размер строки, Char[]=Буквы]
	 *             [Процентное отклонение, необязательно]
	 * @param data Байтовый массив с данными элемента состояния процесса
	 * @throws Exception
	 */
	@SneakyThrows
	public static final TimeCounter parse(final byte[] data)
	{
		//Отложенная инициализация
		TimeCounter self = new TimeCounter();

		//Позиция читаемых данных в массиве
		int position = 4;

		//Читаем данные элемента
		byte kind = BinaryUtils.readByteAt(data, position);
		// Only kinds 0 and 1 are accepted; the message is a resource string followed by the bad
		// value.
		if (kind != 0 && kind != 1)
		{
			throw new Exception(ResourceStore.getString((short)1) + kind);
		}

		self.kind = kind;
		position++;

		// The value takes offsets 5..12, then level at 13, status at 14, direction at 15; the
		// first event count sits at 16.
		self.value = BinaryUtils.readLongAt(data, position);
		position += 8;
		
		// setLevel throws for levels outside 0..3 and also sets currentLevel.
		self.setLevel(BinaryUtils.readByteAt(data, position));
		position++;
		
		self.status = BinaryUtils.readByteAt(data, position);
		position++;
		
		self.direction = BinaryUtils.readByteAt(data, position);
		position++;

		// readByteAt returns a byte, so counts of 128..255 become negative and the loop is
		// skipped.
		int count = BinaryUtils.readByteAt(data, position);
		position++;
		for(int i = 0;i < count; i++)
		{
			self.events.addElement(new ByteEntry(BinaryUtils.readByteAt(data, position)));
			position++;
		}
		
		
		count = BinaryUtils.readByteAt(data, position);
		position++;
		for(int i = 0;i < count; i++)
		{
			// Each parameterised event is 5 bytes: a code byte, then a 4-byte int at position + 1.
			// Both kinds share the events vector, plain entries first.
			self.events.addElement(new ByteIntEntry(BinaryUtils.readByteAt(data, position), BinaryUtils.readIntAt(data, position + 1)));
			position += 5;
		}


		// Strings carry a 2-byte length prefix; a zero length leaves the field null and consumes
		// only the prefix.
		int length = BinaryUtils.readShortAt(data, position);
		position += 2;
		if (length > 0)
		{
			byte[] binary = new byte[length];
			System.arraycopy(data, position, binary, 0, binary.length);
			self.title = BinaryUtils.readUtfStringAll(binary, true);
			position += length;
		}

		length = BinaryUtils.readShortAt(data, position);
		position += 2;
		if (length > 0)
		{
			byte[] binary = new byte[length];
			System.arraycopy(data, position, binary, 0, binary.length);
			self.comment = BinaryUtils.readUtfStringAll(binary, true);
			position += length;
		}
		

		// The percentage byte is read only if bytes remain. Above 100 it becomes 100, zero or
		// negative becomes 30; if absent it stays 15.
		if (position < data.length) 
		{
			self.percentage = BinaryUtils.readByteAt(data, position);
			if (self.percentage > 100) {
				self.percentage = 100;
			} else if (self.percentage <= 0) {
				self.percentage = 30;
			}
		}
		
		//Инициализируем время элемента
		self.initTimer();

		//Проверка значения
		self.normalizeValue();

		return self;
	}


	/**
	 * Проверка значения счетчика
	 */
	private void normalizeValue()
	{
		// A kind 1 counter at zero is set to 1 or -1 by direction, so it counts as already past
		// zero and advance() reports no crossing for it.
		if (kind == 1)
		{
			if (this.value == 0 && this.direction == 0)
			{
				this.value = 1L;
			}
			else if (this.value == 0 && this.direction == 1)
			{
				this.value = -1L;
			}
		}
	}


	/**
	 * Инициализация таймера
	 */
	private void initTimer()
	{
		// Only a kind 1 counter at level 0 is timed; any other case keeps the previous lastTick.
		if (this.kind == 1 && this.level == 0)
		{
			lastTick = BaseApplication.getInstance().getAdjustedTime();
		}
	}

	/**
	 * Чтение типа счетчика
	 */
	public final byte getKind()
	{
		return this.kind;
	}

	
	/**
	 * Установка желаемого уровня значения счетчика
	 */
	@SneakyThrows
	public final void setLevel(byte level) 
	{
		//Проверка границ
		if (level < 0 || level > 3)
		{
			// SneakyThrows lets this checked Exception escape without a throws clause.
			throw new Exception(ResourceStore.getString((short)2) + level);
		}

		//Установка состояния
		this.level = level;
		this.currentLevel = level;

		//Запуск таймера
		this.initTimer();
	}

	
	/**
	 * Добавление события в список
	 * @param code
	 * @param param
	 */
	public final void addEvent(byte code, Integer param)
	{
		// events is a public field and may have been set to null, so it is recreated on demand.
		if (this.events == null)
		{
			this.events = new Vector();
		}

		if (param == null)
		{
			this.events.addElement(new ByteEntry(code));
		}
		else
		{
			this.events.addElement(new ByteIntEntry(code, param.intValue()));
		}
	}

	
	/**
	 * Установка конвертера для значения счетчика, расстояния
	 * @param converter
	 */
	public final void setConverter(Scaler converter)
	{
		this.converter = converter;
	}

	
	/**
	 * Установка подписчика на события элемента списка
	 * @param listener
	 */
	public final void setListener(ItemListener listener)
	{
		this.listener = listener;
	}

	
	/**
	 * Установка режима работы счетчика
	 * @param status
	 */
	public final void setStatus(byte status)
	{
		this.status = status;
	}


	/**
	 * Обработка изменений значения счетчика
	 * @return Возвращает признак перехода значения через ноль
	 */
	public final boolean advance()
	{
		// Only kind 1 at current level 0 changes; other counters keep their value and return
		// false.
		if (this.currentLevel == 0 && this.kind == 1)
		{
			//Текущее системное время
			final long currentTime = BaseApplication.getInstance().getAdjustedTime();

			//Если первое значение
			if (lastTick == 0)
			{
				//Сохраняем время первоначального расчета
				lastTick = currentTime;
				// The first call only sets the reference time, so no time before it is counted.
				return false;
			}

			//Расчитываем разницу
			final long diff = currentTime - lastTick;
			
			//Сохраняем
			lastTick = currentTime;

			//Сохраняем значение счетчика для сравнения
			final long oldValue = this.value;
			// Text is captured before the update so listeners hear about changes to the shown
			// value, not every tick.
			String oldText = formatValue();

			//Обновляем значение
			value += diff * (direction == 0 ? 1 : -1);
	
			final long newValue = this.value;
			
			//Если переключились
			if ((oldValue >= 0 && value < 0 && direction == 1) || (oldValue <= 0 && value > 0 && direction == 0))
			{
				//Выставление признака - требуется генерировать событие
				if (listener != null) {
					// A crossing in the counting direction goes to onZeroCrossed instead of
					// onItemChanged. Example: direction 1, value 500, diff 800 gives -300.
					listener.onZeroCrossed(this);
				}

				return true;
			}
			else
			{
				//Обновляем интерфейс
				if (listener != null)
				{
					String newText = formatValue();
					if ((oldText == null && newText != null) ||
						(oldText != null && newText == null) ||
						(!oldText.equalsIgnoreCase(newText)))
					{
						listener.onItemChanged(this);
					}
				}	
			}
		}

		return false;
	}


	/**
	 * Определение состояния активности
	 * @return Активен: 1=Активен, 0=Отключен
	 */
	public final byte getActiveFlag()
	{
		// Status 0 means active; any other status reports 0.
		return (byte)((this.status == 0) ? 1 : 0);
	}

	
	/**
	 * Чтение статуса элемента
	 * @return Код состояния элемента
	 */
	public final byte getStatus()
	{
		return this.status;
	}

	
	/**
	 * Чтение текущего уровня значения
	 * @return Текущий уровень значения
	 */
	public final byte getCurrentLevel()
	{
		return this.currentLevel;
	}

	
	/**
	 * Формирование значения счетчика в зависимости от настроек
	 * @return Отформатированное для вывода на экран значение счетчика
	 */
	public final String formatValue()
	{
		if (this.kind == 0)
		{
			// Kind 0 shows the converted number as plain text.
			return "" + this.convert(this.value);
		}
		else
		{
			// A kind 1 value past zero against its direction is shifted by 60 000 before
			// formatting. Example: direction 1, value 30 000 formats as 90 000; direction 0, value
			// -30 000 as -90 000.
			int bias = 0;
			
			if (direction == 1 && value > 0)
			{
				//Отрицательный счетчик, разрешить значения больше 0
				bias = 60 * 1000;
			}
			else if (direction == 0 && value < 0)
			{
				//Положительный счетчик с отрицательным значением
				bias = -60 * 1000;
			}

			return TextFormat.formatDuration(this.convert(this.value + bias), true);
		}
	}


}
